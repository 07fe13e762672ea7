package app.res.string;

public class StringRes {
}
