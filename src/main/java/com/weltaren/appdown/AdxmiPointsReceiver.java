package com.weltaren.appdown;

import android.content.Context;

import net.adxmi.android.os.EarnPointsOrderList;
import net.adxmi.android.os.PointsReceiver;

/**
 * 接收积分信息
 *
 */
public class AdxmiPointsReceiver extends PointsReceiver {

    /**
     * 查看积分时调用
     */
    @Override
    protected void onViewPoints(Context context) {
    }

    /**
     * 赚取积分时调用
     */
    @Override
    protected void onEarnPoints(Context context, EarnPointsOrderList data) {
    }
}
