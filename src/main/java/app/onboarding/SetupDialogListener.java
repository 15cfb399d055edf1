/*
 * Click listener for setup dialog buttons, shared through six static instances, one for each setup
 * screen. The int passed at construction picks a branch of onClick. Each branch reads one static
 * int from the matching setup class into a local. No branch reads or changes the dialog or the
 * button index.
 */
package app.onboarding;

import android.content.DialogInterface;

import com.dorderio.app.fragments.tour.SetupBusiness;
import com.dorderio.app.fragments.tour.SetupEmailValidationDialog;
import com.dorderio.app.fragments.tour.SetupLead;
import com.dorderio.app.fragments.tour.SetupProjects;
import com.dorderio.app.fragments.tour.SetupUserType;
import com.dorderio.app.widget.ProjectPagesPicker;

public final class SetupDialogListener implements DialogInterface.OnClickListener
{

	/**
	 * Kinds run 0 to 5 in the order declared; PICKER's kind 5 falls into the default branch, as
	 * does any kind outside 0 to 4.
	 */
	public static final SetupDialogListener BUSINESS = new SetupDialogListener(0);
	public static final SetupDialogListener EMAIL_VALIDATION = new SetupDialogListener(1);
	public static final SetupDialogListener LEAD = new SetupDialogListener(2);
	public static final SetupDialogListener PROJECTS = new SetupDialogListener(3);
	public static final SetupDialogListener USER_TYPE = new SetupDialogListener(4);
	public static final SetupDialogListener PICKER = new SetupDialogListener(5);

	public final int kind;

	public SetupDialogListener(int kind)
	{
		this.kind = kind;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// The branch is chosen by kind alone; dialog and which are not read.
		switch (kind)
		{
			case 0:
			{
				final int value = SetupBusiness.INSTANCE_KEY;
				break;
			}
			case 1:
			{
				final int value = SetupEmailValidationDialog.NO_VALIDATION;
				break;
			}
			case 2:
			{
				final int value = SetupLead.unusedFlag;
				break;
			}
			case 3:
			{
				final int value = SetupProjects.DEFAULT_INDEX;
				break;
			}
			case 4:
			{
				final int value = SetupUserType.typeFlag;
				break;
			}
			default:
			{
				final int flags = ProjectPagesPicker.NO_FLAGS;
				break;
			}
		}
	}

}
