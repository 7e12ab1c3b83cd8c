/*
 * Writes one company row and one contact row through the application's ContentResolver.
 * ProviderHandler then runs two lookups on an AsyncQueryHandler whose onQueryComplete records each
 * answer as a token:count:name string. The answers come back through the main looper, so await
 * pumps that looper until the expected number of answers is in. Calling the two lookups in turn
 * fixes the order of the results.
 */
package com.cmcc.jx.ict.ganzhoushizhi.provider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderHandlerTest {

    /**
     * Filled only by onQueryComplete on the main looper; await reads its size between idles.
     */
    private final List<String> results = new ArrayList<>();

    /**
     * Polls up to 200 times, 10 ms apart (about 2 s), idling the main looper each round so queued
     * completion callbacks run; on timeout it returns quietly and leaves the assertions below to
     * fail.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 200 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void rowsWrittenThroughTheResolverAreReadBackByProviderHandler() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues company = new ContentValues();
        company.put(Company.KEY_COMPANY_ID, "c1");
        company.put(Company.KEY_COMPANY_NAME, "Acme");
        company.put(Company.KEY_LOCKED, "0");
        resolver.insert(Company.CONTENT_URI, company);
        ContentValues leader = new ContentValues();
        leader.put(Contact.KEY_CONTACT_ID, "e1");
        leader.put(Contact.KEY_CONTACT_NAME, "Li");
        leader.put(Contact.KEY_COMPANY_ID, "c1");
        leader.put(Contact.KEY_MOBILE, "13800000001");
        leader.put(Contact.KEY_SHORT, "661");
        leader.put(Contact.KEY_RANK, "1");
        leader.put(Contact.KEY_TYPE, "2");
        resolver.insert(Contact.CONTENT_URI, leader);

        ProviderHandler handler = new ProviderHandler(new AsyncQueryHandler(resolver) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                cursor.moveToFirst();
                // The column read depends on the token: the contact name for QUERY_EMPLOYEE, the
                // company name for any other token.
                results.add(token + ":" + cursor.getCount() + ":" + cursor.getString(cursor.getColumnIndex(
                        token == ProviderHandler.QUERY_EMPLOYEE ? Contact.KEY_CONTACT_NAME : Company.KEY_COMPANY_NAME)));
                cursor.close();
            }
        });
        handler.asyncQueryCompanysWhereEmployeeISLeader("13800000001");
        await(1);
        // Started only after the first answer has arrived, so the first entry of results belongs
        // to the company lookup.
        handler.asyncQueryEmployeeDetailByNumber("661");
        await(2);

        assertEquals(ProviderHandler.QUERY_COMPANY_BY_PHONENUM + ":1:Acme", results.get(0));
        assertEquals(ProviderHandler.QUERY_EMPLOYEE + ":1:Li", results.get(1));
    }
}
