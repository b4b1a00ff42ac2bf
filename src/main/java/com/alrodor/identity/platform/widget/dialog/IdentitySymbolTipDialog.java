/*
 * Shows a bottom tip sheet from a fixed layout whose close icon and confirm button both just
 * dismiss it.
 */
package com.alrodor.identity.platform.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alrodor.identity.platform.R;

public class IdentitySymbolTipDialog extends BaseBottomDialog
{
    public IdentitySymbolTipDialog(Context context)
    {
        super(context, R.layout.identity_symbol_alert_layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both ids must exist in the layout, since either lookup returning null would make
        // setOnClickListener throw during onCreate.
        findViewById(R.id.iv_symbol_tip_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        findViewById(R.id.bt_symbol_confirm).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }
}
