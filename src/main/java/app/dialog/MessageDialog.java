/*
 * Shows a styled message dialog built in two stages: the nested Builder only records title,
 * message, button texts with their DialogInterface listeners, choice items and options, and
 * create() then constructs the dialog and pushes each non-null piece into it through private
 * setters that fill and reveal the matching views. The constructor inflates
 * LayoutIds.dialog_message and caches the child views, so every setter depends on that lookup
 * having run. Button clicks come back through onClick and row clicks through onItemClick, both
 * forwarding to the stored listeners. showIcon and iconLeft must be stored before a
 * SingleChoiceAdapter is built, since it reads them to pick its row layout.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.base.util.ScreenUtils;

/**
 * One instance is the click listener for all three buttons and the item listener for the list,
 * telling sources apart by view id or by the singleChoice and multiChoice flags.
 */
public class MessageDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener{

	private TextView titleView;
	private TextView messageView;
	private Button negativeButton;
	private Button neutralButton;
	private Button positiveButton;
	private View leftLine;
	private View rightLine;
	private ListView listView;
	private OnClickListener positiveListener;
	private OnClickListener negativeListener;
	private OnClickListener neutralListener;
	private OnClickListener itemClickListener;
	private OnMultiChoiceClickListener multiChoiceListener;
	/**
	 * Row index preselected in single-choice mode; setMultiChoiceItems also scrolls to it, where
	 * it is still 0 unless setSingleChoiceItems ran first.
	 */
	private int checkedItem;
	/**
	 * Initial checked state by row position; null leaves every row unchecked.
	 */
	private boolean[] checkedItems;
	/**
	 * Both flags can be true at once, and onItemClick then notifies both listeners for the same
	 * click.
	 */
	private boolean multiChoice = false;
	private boolean singleChoice = false;
	private ViewGroup contentLayout;
	/**
	 * Read by the SingleChoiceAdapter constructor to choose the row layout, so setIconOptions has
	 * to run before setSingleChoiceItems.
	 */
	private boolean showIcon = false;
	private boolean iconLeft = false;

	public MessageDialog(Context context) {
		super(context, StyleIds.Translucent_NoTitle);
		initViews();
	}
	
	private void initViews(){
		// setContentView must come before the findViewById calls, which search the inflated
		// content; each view is looked up once and cached for the setters.
		setContentView(LayoutIds.dialog_message);
		titleView = (TextView)findViewById(ViewIds.text_title);
		messageView = (TextView)findViewById(ViewIds.text_message);
		negativeButton = (Button)findViewById(ViewIds.button_negative);
		neutralButton = (Button)findViewById(ViewIds.button_nuetral);
		positiveButton = (Button)findViewById(ViewIds.button_positive);
		leftLine = findViewById(ViewIds.view_line_left);
		rightLine = findViewById(ViewIds.view_line_right);
		listView = (ListView) findViewById(ViewIds.list);
		contentLayout = (ViewGroup) findViewById(ViewIds.layout_content);
		negativeButton.setOnClickListener(this);
		neutralButton.setOnClickListener(this);
		positiveButton.setOnClickListener(this);
	}
	
	
	//构造对象
	public static class Builder {

		/**
		 * Every Builder field left null or false is skipped by create, so the matching view keeps
		 * the state dialog_message gives it.
		 */
		private CharSequence title;
		private CharSequence message;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener neutralListener;
		private DialogInterface.OnClickListener negativeListener;
		private CharSequence[] items;
		private DialogInterface.OnClickListener itemClickListener;
		private DialogInterface.OnMultiChoiceClickListener multiChoiceListener;
		private int checkedItem;
		private boolean[] checkedItems;
		private boolean multiChoice = false;
		private boolean singleChoice = false;
		private CharSequence positiveText;
		private CharSequence neutralText;
		private CharSequence negativeText;
		private final Context context;
		private Drawable icon;
		private View customView;
		private boolean showIcon = false;
		private boolean iconLeft = false;

		/**
		 * The context resolves string resource ids at once in the int overloads and is later
		 * handed to the dialog in create.
		 */
		public Builder(Context c) {
			context = c;
		}

		public Builder setMessage(int resId) {
			setMessage(context.getString(resId));
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setNegativeButton(int id, OnClickListener listener) {
			setNegativeButton(context.getString(id), listener);
			return this;
		}

		public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		/**
		 * Only records the items; create shows them only when the array is non-null and non-empty,
		 * and checkItem is the row preselected and scrolled to.
		 */
		public Builder setSingleChoiceItems(CharSequence[] items, int checkItem, OnClickListener listener) {
			this.items = items;
			this.itemClickListener = listener;
			checkedItem = checkItem;
			singleChoice = true;
			return this;
		}

		/**
		 * Each call builds a fresh MessageDialog, so one Builder can produce several dialogs with
		 * the same content.
		 */
		public MessageDialog create() {
			MessageDialog messageDialog = new MessageDialog(context);
			if (title != null) {
				// The title is stored as a CharSequence but passed on as a String, so any styling
				// spans in it are lost.
				messageDialog.setTitleText(title.toString());
			}
			if (message != null) {
				messageDialog.setMessageText(message);
			}
			if (icon != null) {
				messageDialog.setTitleIcon(icon);
			}
			if (negativeText != null) {
				messageDialog.setNegativeButton(negativeText, negativeListener);
			}
			if (neutralText != null) {
				messageDialog.setNeutralButton(neutralText, neutralListener);
			}
			if (positiveText != null) {
				messageDialog.setPositiveButton(positiveText, positiveListener);
			}
			// Dividers follow which button texts are set: all three give both lines; positive with
			// neutral, or positive with negative, give only the left; neutral with negative gives
			// only the right; one or no button gives none. For example positive and negative set
			// with neutral null falls to the fourth branch and calls setLineVisibility(true,
			// false).
			if (positiveText != null && neutralText != null && negativeText != null) {
				messageDialog.setLineVisibility(true, true);
			} else if (positiveText != null && neutralText != null) {
				messageDialog.setLineVisibility(true, false);
			} else if (neutralText != null && negativeText != null) {
				messageDialog.setLineVisibility(false, true);
			} else if (positiveText != null && negativeText != null) {
				messageDialog.setLineVisibility(true, false);
			} else {
				messageDialog.setLineVisibility(false, false);
			}
			if (items != null && items.length > 0) {
				if (singleChoice) {
					// Must precede setSingleChoiceItems, because the adapter created there reads
					// showIcon and iconLeft in its constructor.
					messageDialog.setIconOptions(showIcon, iconLeft);
					messageDialog.setSingleChoiceItems(items, checkedItem, itemClickListener);
				}
				// Not an else branch: with both flags set, this setup runs second and replaces the
				// single-choice adapter and choice mode on the shared list.
				if (multiChoice) {
					messageDialog.setMultiChoiceItems(items, checkedItems, multiChoiceListener);
				}

			}
			if (customView != null) {
				messageDialog.addCustomView(customView);
			}
			return messageDialog;
		}

		public Builder setTitle(int resId) {
			setTitle(context.getString(resId));
			return this;
		}

		public Builder setNeutralButton(int id, OnClickListener listener) {
			setNeutralButton(context.getString(id), listener);
			return this;
		}

		public Builder setTitle(CharSequence text) {
			title = text;
			return this;
		}

		public Builder setNeutralButton(CharSequence text, OnClickListener listener) {
			neutralText = text;
			neutralListener = listener;
			return this;
		}

		public Builder setPositiveButton(int id, OnClickListener listener) {
			setPositiveButton(context.getString(id), listener);
			return this;
		}

		public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

	}
	
	
	/**
	 * Puts the drawable at the right of the title text at its intrinsic size and clears the other
	 * three sides.
	 */
	private void setTitleIcon(Drawable icon){
		titleView.setCompoundDrawablesWithIntrinsicBounds(null, null,icon,null);
	}
	
	/**
	 * Null is ignored; otherwise the view fills contentLayout in both directions and is added
	 * after any children already there.
	 */
	private void addCustomView(View view){
		if(view != null){
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			contentLayout.addView(view,layoutParams);
		}
	}
	
	private void setMessageText(CharSequence text){
		((LinearLayout)findViewById(ViewIds.layout_mssage)).setVisibility(View.VISIBLE);
		messageView.setText(text);
	}

	/**
	 * A null listener is allowed here: onClick then cancels the dialog instead of calling back.
	 */
	private void setNegativeButton(CharSequence text,OnClickListener listener){
		negativeButton.setVisibility(View.VISIBLE);
		negativeButton.setText(text);
		this.negativeListener = listener;
	}
	
	private void setPositiveButton(CharSequence text,OnClickListener listener){
		positiveButton.setVisibility(View.VISIBLE);
		positiveButton.setText(text);
		this.positiveListener = listener;
	}
	
	/**
	 * GONE rather than INVISIBLE, so a hidden divider takes up no layout space.
	 */
	private void setLineVisibility(boolean left,boolean right){
		leftLine.setVisibility(left?View.VISIBLE:View.GONE);
		rightLine.setVisibility(right?View.VISIBLE:View.GONE);
	}
	
	private void setNeutralButton(CharSequence text,OnClickListener listener){
		neutralButton.setVisibility(View.VISIBLE);
		neutralButton.setText(text);
		this.neutralListener = listener;
	}
	
	private void setTitleText(String text){
		titleView.setText(text);
		titleView.setVisibility(View.VISIBLE);
	}
	
	private void setIconOptions(boolean show,boolean iconLeft){
		this.showIcon = show;
		this.iconLeft = iconLeft;
	}
	
	/**
	 *  Single Choice
	 */
	private void setSingleChoiceItems(CharSequence[] items,int checkedItem,OnClickListener listener){
		// State is recorded before the empty check, so an empty array still sets singleChoice but
		// leaves the list hidden and without an adapter.
		this.itemClickListener = listener;
		this.checkedItem = checkedItem;
		this.singleChoice = true;
		if (items != null && items.length > 0) {
			listView.setVisibility(View.VISIBLE);
			// Caps the list at eleven 45 dp rows when there are more than eleven items; if
			// dpToPx(45) returns 90, the height becomes 990 px and the remaining rows scroll. With
			// eleven or fewer items the height from the layout is kept.
			if (items.length > 11) {
				ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
				layoutParams.height = ScreenUtils.dpToPx(getContext(), 45) * 11;
				listView.setLayoutParams(layoutParams);
			}
			SingleChoiceAdapter adapter = new SingleChoiceAdapter(getContext(), items);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			// Choice mode has to be set before setItemChecked, because ListView ignores check
			// requests in CHOICE_MODE_NONE.
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// setSelection only scrolls to the row; setItemChecked is what marks it as chosen.
			listView.setSelection(this.checkedItem);
			listView.setItemChecked(this.checkedItem, true);
		}
	}
	
	/**
	 *  Multiple Choice
	 */
	private void setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,OnMultiChoiceClickListener listener) {
        this.multiChoiceListener = listener;
        this.checkedItems = checkedItems;
        this.multiChoice = true;
        if (items != null && items.length > 0) {
			listView.setVisibility(View.VISIBLE);
            if(items.length > 11) {
            	ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        		layoutParams.height = ScreenUtils.dpToPx(getContext(), 45) * 11;
        		listView.setLayoutParams(layoutParams);
        	}
            MultiChoiceAdapter adapter = new MultiChoiceAdapter(getContext(), items);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // Scrolls to checkedItem, the single-choice index field, not to the first true entry
            // of checkedItems.
            listView.setSelection(this.checkedItem);
            if(this.checkedItems != null) {
            	// Entries map to rows by position; rows past the array's end keep their default
            	// unchecked state.
            	for(int i = 0; i < this.checkedItems.length; i++) {
            		listView.setItemChecked(i, this.checkedItems[i]);
            	}
            }
        }
    }
	

	@Override
	public void onClick(View clickView) {
		int id = clickView.getId();
		// a button without a listener dismisses the dialog; listeners get 0, 1 or 2 as the button index
		if (id == ViewIds.button_positive) {
			if (positiveListener != null) {
				positiveListener.onClick(this, 0);
				return;
			}
		} else if (id == ViewIds.button_negative) {
			if (negativeListener != null) {
				negativeListener.onClick(this, 1);
				return;
			}
		} else if (id == ViewIds.button_nuetral) {
			if (neutralListener != null) {
				neutralListener.onClick(this, 2);
				return;
			}
		} else {
			// Clicks from any other view neither call back nor cancel.
			return;
		}
		// Reached only for one of the three buttons with no listener; cancel also fires any
		// OnCancelListener before dismissing, while with a listener the dialog stays open unless
		// the listener closes it.
		cancel();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The listener receives the tapped row position as the chosen index.
		if (singleChoice) {
			if (itemClickListener != null) {
				itemClickListener.onClick(this, position);
			}
		}
		if (multiChoice) {
			if (multiChoiceListener != null) {
				// Passes the checked state the row's text1 view shows at click time; that view
				// must be a CheckedTextView or the cast throws ClassCastException.
				CheckedTextView checkedView = (CheckedTextView) view.findViewById(android.R.id.text1);
				multiChoiceListener.onClick(this, position, checkedView.isChecked());
			}
		}
		
	}
	
	/**
	 * Inner class so its constructor can read the dialog's showIcon and iconLeft: showIcon false
	 * gives dialog_list_single_choice, true with iconLeft gives dialog_list_single_none_icon_left,
	 * true without it gives dialog_list_single_choice_none_icon. Each item's text goes into the
	 * row's android.R.id.text1 view.
	 */
	public class SingleChoiceAdapter extends ArrayAdapter<CharSequence>{
		
		public SingleChoiceAdapter(Context context, CharSequence[] items) {
			super(context, showIcon ? (iconLeft ? LayoutIds.dialog_list_single_none_icon_left : LayoutIds.dialog_list_single_choice_none_icon) :  LayoutIds.dialog_list_single_choice,android.R.id.text1, items);
		}

	}


	/**
	 * Always uses dialog_list_multiple_choice rows, ignoring the icon options, and writes each
	 * item into android.R.id.text1.
	 */
	public class MultiChoiceAdapter extends ArrayAdapter<CharSequence> {

        public MultiChoiceAdapter(Context context, CharSequence[] items) {
            super(context, LayoutIds.dialog_list_multiple_choice, android.R.id.text1, items);
        }

    }
}
