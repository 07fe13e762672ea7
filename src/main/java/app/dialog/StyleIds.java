package app.dialog;

/**
 * Fixed style ids passed to the Dialog constructor. Each must equal the id the resource build
 * assigns to the style of the same name (pinned in res/values/public.xml).
 */
public final class StyleIds {
    public static final int Translucent_NoTitle = 2131492864;
}
