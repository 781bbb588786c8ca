/*
 * Holds DAO singletons for sales, sale details, shifts and the data log, and offers a static
 * helper that stamps a SaleOrder with time, device and employee data.
 */
package com.norrevik.fabipda.bussiness;

import android.content.Context;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.DataLogDatabase;
import com.norrevik.fabipda.database.SaleDao;
import com.norrevik.fabipda.database.SaleDetailDao;
import com.norrevik.fabipda.database.ShiftDao;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.util.Utilities;

import java.util.Calendar;

import app.device.DeviceInfo;
import app.session.User;

public class SaleService {

    private SaleDao saleDao;
    private Context context;

    private ShiftDao userStore;
    protected DataLogDatabase configStore;
    private SaleDetailDao database;
    private SaleBussiness saleListener;


    public SaleService(Context context) {
        this.database = SaleDetailDao.getInstance(context);
        this.context = context;
        this.saleDao = SaleDao.getInstance(App.getInstance());
        this.configStore = DataLogDatabase.getInstance(App.getInstance());
        this.userStore = ShiftDao.getInstance(context);
    }

    /**
     * Same setup as the single-argument constructor, plus the SaleBussiness kept as saleListener.
     */
    public SaleService(Context context, SaleBussiness saleListener) {
        this.database = SaleDetailDao.getInstance(context);
        this.context = context;
        this.saleListener = saleListener;
        this.saleDao = SaleDao.getInstance(App.getInstance());
        this.configStore = DataLogDatabase.getInstance(App.getInstance());
        this.userStore = ShiftDao.getInstance(context);
    }


    /**
     * Reads one Calendar instance so the transaction time and the end hour and minute describe the
     * same moment; at 14:05 the end hour is 14 (HOUR_OF_DAY, 0 to 23) and the end minute is 5.
     */
    public static void stampSale(SaleOrder sale) {
        Calendar calendar = Calendar.getInstance();
        sale.setTranDate(calendar.getTimeInMillis());
        sale.setEndHour(calendar.get(Calendar.HOUR_OF_DAY));
        sale.setEndMinute(calendar.get(Calendar.MINUTE));

        // Needs a current user and a device; a null from either throws when its getters are called
        // below.
        User user = App.getInstance().getConfigManager().getCurrentUser();
        DeviceInfo device = App.getInstance().getDevice();

        sale.setBrandUid(device.getBrandUid());
        sale.setStoreUid(device.getStoreUid());
        sale.setCompanyUid(device.getCompanyUid());
        sale.setEmployeeName(user.getName());
        sale.setEmployeeId(user.getId());
        sale.setDeviceCode(Utilities.getDeviceCode());

        // Totals are recomputed only after every stamped field has been set.
        sale.recalcTotals();
    }

    public void saveSale(SaleOrder sale){
        saleDao.deleteSaleDetails(sale.getTranId());
    }

}
