/*
 * Fetches the subscription plan list through SubscriptionPlan.getList() in doInBackground and
 * returns it as the task result.
 */
package com.evsanor.pressreader.android.core;

import com.evsanor.pressreader.android.settings.SubscriptionPlan;

import java.util.List;

public class LoadSubscriptionPlansTask extends AsyncTaskPR<Void, Void, List<SubscriptionPlan>>
{
    @Override
    protected List<SubscriptionPlan> doInBackground(Void... voids) {

        return SubscriptionPlan.getList();
    }


}
