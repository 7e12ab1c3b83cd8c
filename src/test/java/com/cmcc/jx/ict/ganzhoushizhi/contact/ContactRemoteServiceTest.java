/*
 * Calls the contact service's binder interface as another process would, checking the signed-in
 * user and paging through the selected employees. Three employees are put in the selector, then
 * the service is created and bound. A Binder wrapper forwards every transaction so the proxy path
 * marshals each argument and result.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.SimpleEmployee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import host.AppRunner;

@RunWith(AppRunner.class)
public class ContactRemoteServiceTest extends ContactAppTest {

    @Test
    public void anotherAppGetsTheUserAndPagesOfTheSelectedEmployees() throws Exception {
        // Three selected employees with a page size of 2 give two on page 0, one on page 1 and
        // none on page 2.
        for (String id : new String[] {"1002", "1003", "1004"}) {
            SimpleEmployee employee = new SimpleEmployee();
            employee.setId(id);
            employee.setName("员工" + id);
            ContactApplication.Selector.mSelectedEmployees.put(id, employee);
        }
        IBinder binder = Robolectric.buildService(ContactRemoteService.class).create().get()
                .onBind(new Intent("com.cmcc.jx.ict.ganzhoushizhi.contact.IContactService"));
        // As another process holds it: no local interface, so every call is parcelled.
        IContactService remote = IContactService.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        });

        SimpleEmployee user = remote.getUser();
        assertEquals("张伟 13800000001", user.getName() + " " + user.getMobile_no());
        assertEquals(2, remote.getEmployeeListByPage(2, 0).size());
        // Only the name prefix is compared, because this test does not fix which of the three
        // employees lands on page 1.
        assertEquals("员工", remote.getEmployeeListByPage(2, 1).get(0).getName().substring(0, 2));
        assertEquals(0, remote.getEmployeeListByPage(2, 2).size());
    }
}
