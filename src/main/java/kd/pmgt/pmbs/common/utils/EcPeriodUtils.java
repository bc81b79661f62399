package kd.pmgt.pmbs.common.utils;

import java.time.LocalDate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EcPeriodUtils {

    /**
     * The bd_period of today's year and month (the first one if several), or null.
     */
    public static DynamicObject getCurrentPeriod() {
        // Uses the server's default time zone, so near a month's end the period can differ from
        // the user's.
        LocalDate now = LocalDate.now();
        return BusinessDataServiceHelper.loadSingle("bd_period", "number,name,periodyear,periodnumber",
                new QFilter[]{new QFilter("periodyear", "=", now.getYear()), new QFilter("periodnumber", "=", now.getMonthValue())});
    }
}
