/*
 * Handles clicks in the business setup screen: one instance picks the agency setup and another
 * marks the business as not yet launched. The int given at construction picks the action.
 */
package app.onboarding;

import android.view.View;

import com.dorderio.app.fragments.tour.SetupBusiness;
import com.dorderio.app.model.BusinessAge;
import com.dorderio.app.model.BusinessSetup;

public final class BusinessSetupOptionListener implements View.OnClickListener
{

	public final int kind;

	public final SetupBusiness setup;

	public BusinessSetupOptionListener(SetupBusiness setup, int kind)
	{
		this.kind = kind;
		this.setup = setup;
	}

	@Override
	public final void onClick(View v)
	{
		// Kind 0 highlights the agency setup; every other kind highlights the not-launched age.
		switch (kind)
		{
			case 0:
			{
				final SetupBusiness this$0 = setup;
				final int value = SetupBusiness.INSTANCE_KEY;
				this$0.highlightSetup(BusinessSetup.AGENCY);
				break;
			}
			default:
			{
				final SetupBusiness this$0 = setup;
				final int value = SetupBusiness.INSTANCE_KEY;
				this$0.highlightAge(BusinessAge.NOT_LAUNCHED);
			}
		}

	}

}
