// Stand-in for com.ms.square:expandabletextview's ExpandableTextView, which the registry does not
// serve. It holds the text in its first TextView child (the layout's expandable_text) and shows it
// whole: there is no collapse. Only the members the app calls are here.
package com.ms.square.android.expandabletextview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ExpandableTextView extends LinearLayout {
    public ExpandableTextView(Context context) {
        super(context);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private TextView textView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView) {
                return (TextView) child;
            }
        }
        return null;
    }

    public void setText(CharSequence text) {
        TextView view = textView();
        if (view != null) {
            view.setText(text);
        }
    }

    public CharSequence getText() {
        TextView view = textView();
        return view != null ? view.getText() : "";
    }
}
