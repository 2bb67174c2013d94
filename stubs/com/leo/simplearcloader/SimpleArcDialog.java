// Stand-in for the SimpleArcLoader library's progress dialog: a spinner and the configured text.
package com.leo.simplearcloader;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows a plain Android ProgressBar instead of the library's arc loader, and setConfiguration
 * applies only the configured text.
 */
public class SimpleArcDialog extends Dialog {

    private final TextView textView;

    public SimpleArcDialog(Context context) {
        super(context);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, padding);
        content.addView(new ProgressBar(context));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        content.addView(textView);
        setContentView(content);
    }

    public void setConfiguration(ArcConfiguration configuration) {
        textView.setText(configuration.getText());
    }
}
