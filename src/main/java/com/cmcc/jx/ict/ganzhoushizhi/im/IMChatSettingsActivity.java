/*
 * Shows chat settings for one contact, given by address and name, with a block toggle and a
 * clear-history row that both act through ProviderHandler. On create, the address and name come
 * from the Intent extras or from saved state. An asynchronous query then turns the toggle on when
 * it returns a row for the address. Toggling inserts or deletes the block entry, and the clear row
 * deletes that address's chat messages.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;

public class IMChatSettingsActivity extends Activity implements
        View.OnClickListener {

    private ProviderHandler mProviderHandler;
    private String address;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_settings);
        // Click listeners are set before mProviderHandler is assigned; clicks are only dispatched
        // after onCreate returns, and by then it exists.
        findViews();
        mProviderHandler = new ProviderHandler(new AsyncQueryHandler(getContentResolver()) {

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                switch (token) {
                    case ProviderHandler.QUERY_CHAT_BLOCK:
                        // Any row in this reply turns the block toggle on. With no row, the
                        // toggle keeps its layout state. The cursor is closed either way.
                        if (cursor != null && cursor.moveToNext()) {
                            ((ToggleButton) findViewById(R.id.tb_block)).setChecked(true);
                        }
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                        break;
                    default:
                        break;
                }
            }

        });
        // Each extra is read only when present; otherwise the field stays null and its TextView
        // shows empty text.
        if (savedInstanceState == null) {
            if (this.getIntent().getExtras() != null
                    && this.getIntent().getExtras().containsKey("address")) {
                address = this.getIntent().getStringExtra("address");
            }
            if (getIntent().getExtras() != null
                    && getIntent().getExtras().containsKey("name")) {
                name = getIntent().getStringExtra("name");
            }

        } else {
            address = savedInstanceState.getString("address");
            name = savedInstanceState.getString("name");
        }
        ((TextView) findViewById(R.id.tv_mobile)).setText(address);
        // The block query starts only once address is known, since it filters on it; the reply
        // arrives in onQueryComplete under QUERY_CHAT_BLOCK.
        mProviderHandler.asyncQueryIsBlockedByAddress(address);

        ((TextView) findViewById(R.id.tv_name)).setText(name);


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("address", address);
        outState.putString("name", name);
        super.onSaveInstanceState(outState);
    }

    private void findViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.layout_clear).setOnClickListener(this);
        findViewById(R.id.tb_block).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tb_block:
                // The ToggleButton has already flipped when onClick runs, so isChecked is the new
                // state: checked adds the block entry, and unchecked removes it.
                if (((ToggleButton) v).isChecked()) {
                    mProviderHandler.asyncInsertIntoBlockByAddress(address);
                } else {
                    mProviderHandler.asyncDeleteBlockByAddress(address);
                }
                break;
            case R.id.layout_clear:
                // Deletes the stored chat messages for this address through the provider handler.
                mProviderHandler.asyncDeleteChatMessageByAddress(address);
                break;
        }
    }
}
