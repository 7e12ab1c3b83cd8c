/*
 * Started service that refreshes one company's locally stored contacts. Each start reads the
 * company id and queries its stored version row. The handler passes the row's employee and
 * department versions to ContactUtil.updateContacts. The service stops itself when the intent
 * lacks a company id, when no version row exists, or when the update reports an error or
 * completion. Binding returns null.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;

public class ContactUpdateService extends Service {

    private String company_id;
    /**
     * Read from the version row and passed to the update; ContactUtil decides what to fetch from
     * them.
     */
    private String mDepartmentVersion;
    private String mEmployeeVersion;
    private ProviderHandler mProviderHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered on a sticky restart, or one without a company id stops the
        // service at once.
        if (intent == null || !intent.hasExtra("company_id")) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // Each start overwrites company_id and builds a new handler; each version row carries its
        // own company id, which its update uses.
        company_id = intent.getStringExtra("company_id");
        mProviderHandler = new ProviderHandler(new CompanyAsyncQueryHandler(
                getContentResolver()));
        // Only QUERY_CONTACT_VERSION is handled in onQueryComplete; the update starts from there.
        mProviderHandler.asyncQueryContactVersion(company_id);

        return super.onStartCommand(intent, flags, startId);
    }

    private class CompanyAsyncQueryHandler extends AsyncQueryHandler {

        public CompanyAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie,
                final Cursor cursor) {
            switch (token) {
            case ProviderHandler.QUERY_CONTACT_VERSION:
                // Only the first row is read.
                if (cursor != null && cursor.moveToNext()) {
                    mDepartmentVersion = cursor
                            .getString(cursor
                                    .getColumnIndex("department_version"));
                    mEmployeeVersion = cursor
                            .getString(cursor
                                    .getColumnIndex("employee_version"));
                    company_id = cursor.getString(cursor
                            .getColumnIndex("company_id"));

                    // The cursor stays open while the update runs. Each callback closes it unless
                    // already closed, then stops the service.
                    ContactUtil.getInstance(getApplicationContext())
                            .updateContacts(
                                    company_id,
                                    mEmployeeVersion,
                                    mDepartmentVersion,
                                    new Response.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(
                                                VolleyError arg0) {
                                            if (cursor != null
                                                    && !cursor.isClosed()) {
                                                cursor.close();
                                            }

                                            stopSelf();
                                        }
                                    }, new ContactUtil.onContactCompleteListener() {

                                        @Override
                                        public void onComplete() {
                                            if (cursor != null
                                                    && !cursor.isClosed()) {
                                                cursor.close();
                                            }

                                            stopSelf();
                                        }
                                    });
                } else {
                    // No version row: nothing to update.
                    if (cursor != null) {
                        cursor.close();
                    }
                    // With no version there is nothing to compare against, so the service ends
                    // without contacting the server.
                    stopSelf();
                }
                break;
            }
        }
    }
}
