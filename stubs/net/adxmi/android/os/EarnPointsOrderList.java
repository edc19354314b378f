/*
 * Stand-in for the Adxmi ad SDK's list of points orders, which no registry serves; the
 * receiver's earn callback takes it and nothing reads from it.
 */
package net.adxmi.android.os;

public class EarnPointsOrderList {
}
