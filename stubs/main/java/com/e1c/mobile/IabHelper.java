// Stand-in for the in-app billing helper (the store's billing service is not here): nothing is ever bought.
package com.e1c.mobile;

import android.content.Intent;

public class IabHelper
{
//Покупка, о которой сообщает магазин; задается только собственным вызовом теста
static String sPurchasedProduct;

static boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aData)
{
    boolean aPurchased = sPurchasedProduct != null;
    Utils.trace("IabHelper.handleActivityResult(" + aRequestCode + ", " + aResultCode + "): purchased = " + aPurchased);
    return aPurchased;
}
}
