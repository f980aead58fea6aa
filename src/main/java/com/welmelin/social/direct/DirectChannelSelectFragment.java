/*
 * Shows a dialog with Alipay and WeChat buttons plus Cancel, and passes the user's choice back to
 * a DirectConnect. Each button stores its channel name and dismisses the dialog. onDismiss then
 * forwards the stored name to the connect given through SetConnect. Without SetConnect, the choice
 * is dropped.
 */
package com.welmelin.social.direct;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class DirectChannelSelectFragment extends DialogFragment {

    private DirectConnect m_connect;
    /**
     * Stays null unless a button sets it, so a dismissal without a choice (Cancel, back, or
     * touching outside) reports null.
     */
    private String m_channel;

    public void SetConnect(DirectConnect direct) {
        m_connect = direct;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The parent is null because the builder attaches this view through setView below.
        View root = getActivity().getLayoutInflater().inflate(R.layout.fragment_channel_select, null);
        root.findViewById(R.id.buttonAlipay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectChannel("alipay");
            }
        });
        root.findViewById(R.id.buttonWechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectChannel("wechat");
            }
        });
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.select_channel)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel passes null, which DirectConnect reports as a failed payment.
                        onSelectChannel(null);
                    }
                }).setView(root).create();
    }

    /**
     * Every way the dialog closes ends here, so the connect gets one callback per dismissal.
     * A dialog recreated after a rotation has no connect (the rotation's dismissal has already
     * reported), so closing it reports nothing.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (m_connect != null)
            m_connect.onSelectChannel(m_channel);
    }

    /**
     * The channel is stored before dismiss so that onDismiss, which runs afterwards, can read it.
     */
    private void onSelectChannel(String channel) {
        m_channel = channel;
        this.dismiss();
    }
}
