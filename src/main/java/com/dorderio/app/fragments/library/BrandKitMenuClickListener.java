/*
 * Maps each popup menu choice to a call on the owning fragment, passing the item and its list
 * position where needed. type decides how the untyped owner and item fields are cast before the
 * menu id is examined. Every path returns true, so the menu always treats the click as handled.
 */
package com.dorderio.app.fragments.library;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.util.AppCompatDialogsKt;
import com.dorderio.invitations.R;

import app.model.BrandKitItem;
import app.model.TextAsset;

import kotlin.jvm.internal.Intrinsics;

/**
 * Popup menu actions for brand kit elements (type 0) and brand kit texts (any other type).
 */
public final class BrandKitMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    public final int type;
    public final Object owner;
    public final Object item;
    public final int position;

    public BrandKitMenuClickListener(BrandKitElements owner, BrandKitItem brandKitItem, int position, int type) {
        this.type = type;
        this.owner = owner;
        this.item = brandKitItem;
        this.position = position;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (type) {
            case 0: {
                BrandKitElements owner = (BrandKitElements) this.owner;
                BrandKitItem item = (BrandKitItem) this.item;
                int position = this.position;
                switch (menuItem.getItemId()) {
                    case R.id.delete:
                        // Sections, and any item while the owner shows folders, ask for
                        // confirmation first, and BrandKitElements$showOptions$1$1 runs the
                        // confirmed delete; other items are deleted at once.
                        if (Intrinsics.areEqual(item.type, "SECTION") || owner.getAssetType() == BrandKitAssetType.FOLDER) {
                            AppCompatDialogsKt.showWithDescriptions(AppCompatDialogsKt.createAlertCompatForFragment(owner, R.string.are_you_sure_you_would_like_to_remove_this_resource_q, null, new BrandKitElements$showOptions$1$1(owner, item), 2), null, null, null, 7);
                            break;
                        } else {
                            owner.deleteItem(item);
                            break;
                        }
                    case R.id.download:
                        owner.startDownload(item);
                        break;
                    case R.id.edit_name:
                        owner.showEditNameDialog(item, position);
                        break;
                    case R.id.remove_background:
                        // Background removal goes through onItemClicked for pro-plus or company
                        // users, or while the remover is free; everyone else gets an upgrade
                        // prompt tagged "Remove background in assets".
                        if (UsageKt.isProPlusOrCompany() || UsageKt.isBackgroundRemoverFree()) {
                            owner.onItemClicked(item);
                            break;
                        } else {
                            UtilsKt.showUpgradePrompt(owner.getActivity(), "Remove background in assets", false, true);
                            break;
                        }
                    case R.id.view:
                        owner.openPreview(item);
                        break;
                    default:
                        break;
                }
                // Ids with no case fall through to here and are still consumed.
                return true;
            }
            default: {
                BrandKitTexts owner = (BrandKitTexts) this.owner;
                TextAsset item = (TextAsset) this.item;
                int position = this.position;
                int itemId = menuItem.getItemId();
                // Text items offer delete, edit text and rename at the stored position; other ids
                // do nothing.
                if (itemId == R.id.delete) {
                    owner.deleteItem(item);
                } else if (itemId == R.id.edit) {
                    owner.editText(item);
                } else if (itemId == R.id.edit_name) {
                    owner.showEditNameDialog(item, position);
                }
                return true;
            }
        }
    }
}
