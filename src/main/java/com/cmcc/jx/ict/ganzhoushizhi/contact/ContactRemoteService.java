/*
 * Bound service whose binder gives clients the current user and the employees chosen in
 * ContactApplication.Selector. getUser builds a SimpleEmployee from ContactConfig.User with empty
 * id and short number. Page 0 copies the selection into a snapshot held by the binder, and every
 * page is cut from that snapshot, so clients start at page 0.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.SimpleEmployee;

import java.util.ArrayList;
import java.util.List;

public class ContactRemoteService extends Service {

    private final IContactService.Stub mBinder = new IContactService.Stub() {
        // Snapshot shared by all calls, replaced only when page 0 is requested.
        List<SimpleEmployee> employees = new ArrayList<SimpleEmployee>();

        public SimpleEmployee getUser() throws RemoteException {
            SimpleEmployee employee = new SimpleEmployee();
            employee.setEmail(ContactConfig.User.getEmail());
            employee.setId("");
            employee.setMobile_no(ContactConfig.User.getMobile());
            employee.setName(ContactConfig.User.getName());
            employee.setShort_no("");
            return employee;
        }

        @Override
        public List<SimpleEmployee> getEmployeeListByPage(int pageSize,
                int pageNo) throws RemoteException {
            
            // page 0 takes a fresh snapshot of the selected employees
            if (pageNo == 0) {
                employees.clear();
                for (String key : ContactApplication.Selector.mSelectedEmployees
                        .keySet()) {
                    employees.add(ContactApplication.Selector.mSelectedEmployees
                            .get(key));
                }
            }
            List<SimpleEmployee> list = new ArrayList<SimpleEmployee>();

            // Copies indices from pageSize*pageNo up to the smaller of (pageNo+1)*pageSize and the
            // snapshot size. With 25 employees and pageSize 10, page 2 gives indices 20 to 24 and
            // page 3 an empty list.
            for (int i = pageSize * (pageNo); i < ((pageNo + 1) * pageSize > employees
                    .size() ? employees.size() : (pageNo + 1) * pageSize); i++) {
                list.add(employees.get(i));
            }
            return list;
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

}
