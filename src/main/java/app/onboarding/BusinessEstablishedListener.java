/*
 * Handles clicks in the business setup screen: one instance submits the form, another marks the
 * business age as established. The int given at construction picks the action.
 */
package app.onboarding;

import android.view.View;

import com.dorderio.app.fragments.tour.SetupBusiness;
import com.dorderio.app.model.BusinessAge;

public final class BusinessEstablishedListener implements View.OnClickListener
{

	public final int kind;

	public final SetupBusiness setup;

	public BusinessEstablishedListener(SetupBusiness setup, int kind)
	{
		this.kind = kind;
		this.setup = setup;
	}

	@Override
	public final void onClick(View v)
	{
		// Kind 0 submits; every other kind highlights the established age.
		switch (kind)
		{
			case 0:
			{
				final SetupBusiness this$0 = setup;
				final int value = SetupBusiness.INSTANCE_KEY;
				this$0.submit();
				break;
			}
			default:
			{
				final SetupBusiness this$0 = setup;
				final int value = SetupBusiness.INSTANCE_KEY;
				this$0.highlightAge(BusinessAge.ESTABLISHED);
			}
		}

	}

}
