// Stand-in for com.ms-square:expandableTextView (ExpandableTextView), which the registry does not
// serve. It holds the members the show detail screen uses: a LinearLayout whose child TextView
// (id expandable_text) shows the text, collapsed to 8 lines until the child button (id
// expand_collapse) or the text is tapped.
package com.ms.square.android.expandabletextview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
    private static final int MAX_COLLAPSED_LINES = 8;

    private TextView textView;
    private boolean collapsed = true;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        textView = findViewById(childId("expandable_text"));
        textView.setMaxLines(MAX_COLLAPSED_LINES);
        textView.setOnClickListener(this);
        View button = findViewById(childId("expand_collapse"));
        if (button != null) {
            button.setOnClickListener(this);
        }
    }

    private int childId(String name) {
        return getResources().getIdentifier(name, "id", getContext().getPackageName());
    }

    @Override
    public void onClick(View view) {
        collapsed = !collapsed;
        textView.setMaxLines(collapsed ? MAX_COLLAPSED_LINES : Integer.MAX_VALUE);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public CharSequence getText() {
        return textView == null ? "" : textView.getText();
    }
}
