/*
 * Handles clicks in the business setup screen: one instance picks the freelancer setup and another
 * marks the business as new. The int given at construction picks the action.
 */
package app.onboarding;

import android.view.View;

import com.dorderio.app.fragments.tour.SetupBusiness;
import com.dorderio.app.model.BusinessAge;
import com.dorderio.app.model.BusinessSetup;

public final class FreelancerOptionListener implements View.OnClickListener
{

	public final int kind;

	public final SetupBusiness setup;

	public FreelancerOptionListener(SetupBusiness setup, int kind)
	{
		this.kind = kind;
		this.setup = setup;
	}

	@Override
	public final void onClick(View v)
	{
		// Kind 0 highlights the freelancer setup; every other kind highlights the new-business
		// age.
		switch (kind)
		{
			case 0:
			{
				final SetupBusiness this$0 = setup;
				final int value = SetupBusiness.INSTANCE_KEY;
				this$0.highlightSetup(BusinessSetup.FREELANCER);
				break;
			}
			default:
			{
				final SetupBusiness this$0 = setup;
				final int value = SetupBusiness.INSTANCE_KEY;
				this$0.highlightAge(BusinessAge.NEW);
			}
		}

	}

}
