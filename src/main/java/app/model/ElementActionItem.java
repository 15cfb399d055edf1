/*
 * Builds one entry of an element action menu from an action type, the element it acts on and an
 * optional index. The constructor resolves a display title, a drawable icon id and a tint color
 * once and stores them in public fields. resolveTitle and resolveIcon map each listed action type
 * to fixed string and drawable resources, and a few of their cases read live element state such as
 * mute, autoplay or element type. resolveColor inspects the element's current settings and returns
 * one of three things: an active highlight color when the related setting is in effect, an error
 * color in some synthetic-font cases, or a color parsed from the element's own fill or stroke. The
 * resolve methods only return values, so after the element or type changes a caller must call them
 * again and reassign the fields to keep them current.
 */
package app.model;

import android.content.Context;

import app.display.ResourceHelper;
import com.dorderio.app.model.EditorElement;
import com.dorderio.app.model.ElementActionType;
import com.dorderio.app.model.ElementType;
import com.dorderio.app.model.TextSettings;
import com.dorderio.invitations.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

/**
 * Instances stay mutable after construction: title, icon, color and type are public non-final
 * fields, and nothing here keeps them in step with one another.
 */
public final class ElementActionItem {
    /**
     * Source of the state that the resolve methods read. It is dereferenced without a null check
     * in the Crop, Mute and Autoplay branches and in most branches of resolveColor, so it must be
     * non-null for those types.
     */
    public final EditorElement editorElement;
    /**
     * Zero-based position used by the vector fill color action: resolveTitle shows it plus one,
     * and resolveColor uses it to pick a vector shape. Other action types ignore it.
     */
    public final int index;
    /**
     * Filled from resolveTitle at construction; setTitle overwrites it directly, with no link back
     * to the type.
     */
    public String title;
    /**
     * Drawable resource id returned by resolveIcon.
     */
    public int icon;
    /**
     * Either a resource color, a parsed element color or 0 when no condition in resolveColor
     * applies.
     */
    public int color;
    /**
     * Starts empty and nothing in this class adds to it; getChildren hands out this same list, so
     * callers build the nested menu through it.
     */
    public final List<ElementActionItem> children = new ArrayList();
    /**
     * Non-final so setType can replace it, but replacing it does not re-resolve title, icon or
     * color.
     */
    public ElementActionType type;

    /**
     * type, editorElement and index are assigned before the three resolve calls because each of
     * those methods reads them. If the calls came first, the switch on a still-null type would
     * throw NullPointerException, and index would read as 0. A type with no case in resolveTitle
     * or resolveIcon makes construction itself fail with NoWhenBranchMatchedException.
     */
    public ElementActionItem(Context context, ElementActionType type, EditorElement editorElement, int index) {
        super();
        this.type = type;
        this.editorElement = editorElement;
        this.index = index;
        // None of the three results depends on another, so their relative order is free; only
        // their place after the field assignments matters.
        this.title = this.resolveTitle();
        this.icon = this.resolveIcon();
        this.color = this.resolveColor(context);
    }

    /**
     * Looks up exactly one localized string through ResourceHelper for the current type and
     * returns it. Every case breaks after its lookup, so nothing falls through. Several types
     * share a string resource, and a type absent from the switch throws instead of returning null.
     */
    public final String resolveTitle() {
        String title = null;
        switch (this.type) {
            case RotateAll: {
                // The combined rotate entry has its own label, while the left, right and clear
                // entries below each have a separate one.
                title = ResourceHelper.getString(R.string.action_rotate);
                break;
            }
            case RotateLeft: {
                title = ResourceHelper.getString(R.string.action_rotate_left);
                break;
            }
            case RotateRight: {
                title = ResourceHelper.getString(R.string.action_rotate_right);
                break;
            }
            case RotateClear: {
                title = ResourceHelper.getString(R.string.action_rotate_clear);
                break;
            }
            case BringToFront: {
                title = ResourceHelper.getString(R.string.action_bring_to_front);
                break;
            }
            case SendToBack: {
                title = ResourceHelper.getString(R.string.action_send_to_back);
                break;
            }
            case ManageLayers: {
                title = ResourceHelper.getString(R.string.manage);
                break;
            }
            case Layers: {
                title = ResourceHelper.getString(R.string.layers);
                break;
            }
            case EditText: {
                title = ResourceHelper.getString(R.string.action_edit_text);
                break;
            }
            case ReplaceText: {
                // ReplaceText shares the action_replace string with ReplaceElement further down,
                // so the two entries read the same.
                title = ResourceHelper.getString(R.string.action_replace);
                break;
            }
            case Delete: {
                // This delete string is reused by PageDelete and PartDelete, and the duplicate
                // string below by PageDuplicate and PartDuplicate.
                title = ResourceHelper.getString(R.string.action_delete);
                break;
            }
            case Duplicate: {
                title = ResourceHelper.getString(R.string.action_duplicate);
                break;
            }
            case Fade: {
                title = ResourceHelper.getString(R.string.fade);
                break;
            }
            case JustifyLeft: {
                title = ResourceHelper.getString(R.string.action_justify_left);
                break;
            }
            case JustifyCenter: {
                title = ResourceHelper.getString(R.string.action_justify_center);
                break;
            }
            case JustifyRight: {
                title = ResourceHelper.getString(R.string.action_justify_right);
                break;
            }
            case JustifyFull: {
                title = ResourceHelper.getString(R.string.action_justify_flush);
                break;
            }
            case BulletPoints: {
                title = ResourceHelper.getString(R.string.action_bullet_point);
                break;
            }
            case FontSize: {
                title = ResourceHelper.getString(R.string.action_font_size);
                break;
            }
            case LetterSpacing: {
                title = ResourceHelper.getString(R.string.action_letter_spacing);
                break;
            }
            case CharacterSpacing: {
                title = ResourceHelper.getString(R.string.action_character_spacing);
                break;
            }
            case LineSpacing: {
                title = ResourceHelper.getString(R.string.action_line_spacing);
                break;
            }
            case WordSpacing: {
                title = ResourceHelper.getString(R.string.action_word_spacing);
                break;
            }
            case FlipAll: {
                title = ResourceHelper.getString(R.string.action_flip);
                break;
            }
            case FlipHorizontal: {
                title = ResourceHelper.getString(R.string.action_flip_horizontal);
                break;
            }
            case FlipVertical: {
                title = ResourceHelper.getString(R.string.action_flip_vertical);
                break;
            }
            case Underline: {
                title = ResourceHelper.getString(R.string.action_underline);
                break;
            }
            case Bold: {
                title = ResourceHelper.getString(R.string.action_bold);
                break;
            }
            case Italic: {
                title = ResourceHelper.getString(R.string.action_italic);
                break;
            }
            case Crop: {
                // The label depends on the element type. A videoPart element, or one whose type
                // reports getTemplate() as true, gets action_crop; every other type gets
                // action_reposition. The same type test gates the crop highlight in resolveColor.
                title = ResourceHelper.getString((this.editorElement.getType() == ElementType.videoPart) || this.editorElement.getType().getTemplate() ? R.string.action_crop : R.string.action_reposition);
                break;
            }
            case AddLink: {
                title = ResourceHelper.getString(R.string.action_add_link);
                break;
            }
            case RemoveLink: {
                title = ResourceHelper.getString(R.string.action_remove_link);
                break;
            }
            case Opacity: {
                title = ResourceHelper.getString(R.string.action_opacity);
                break;
            }
            case TextFont: {
                title = ResourceHelper.getString(R.string.action_font);
                break;
            }
            case Unlock: {
                title = ResourceHelper.getString(R.string.action_unlock);
                break;
            }
            case Lock: {
                title = ResourceHelper.getString(R.string.action_lock);
                break;
            }
            case Animate: {
                // Animate and PageAnimation both use the animations string.
                title = ResourceHelper.getString(R.string.animations);
                break;
            }
            case HighlightColor: {
                title = ResourceHelper.getString(R.string.action_highlight_color);
                break;
            }
            case TextColor: {
                title = ResourceHelper.getString(R.string.action_text_color);
                break;
            }
            case FillColor: {
                title = ResourceHelper.getString(R.string.action_fill_color);
                break;
            }
            case VectorFillColor: {
                // This is the only title built with a format argument. Because index is zero-based
                // it is shifted by one before formatting, so index 0 formats with 1 and index 3
                // formats with 4.
                title = ResourceHelper.getStringWithArgs(R.string.action_color_d, new Object[]{Integer.valueOf(this.index + 1)});
                break;
            }
            case StrokeColor: {
                title = ResourceHelper.getString(R.string.action_stroke_color);
                break;
            }
            case Stroke: {
                title = ResourceHelper.getString(R.string.action_stroke);
                break;
            }
            case LockImage: {
                this.editorElement.getImageLocked();
                title = ResourceHelper.getString(R.string.action_lock_image);
                break;
            }
            case Filters: {
                title = ResourceHelper.getString(R.string.action_filters);
                break;
            }
            case ConvertToImageBox: {
                title = ResourceHelper.getString(R.string.action_convert_to_image_box);
                break;
            }
            case SwapImage: {
                title = ResourceHelper.getString(R.string.action_swap_places);
                break;
            }
            case ReplaceImage: {
                title = ResourceHelper.getString(R.string.replace_image);
                break;
            }
            case ReplaceElement: {
                // The same string as ReplaceText, so menus that show both entries cannot tell them
                // apart by title alone.
                title = ResourceHelper.getString(R.string.action_replace);
                break;
            }
            case Group: {
                title = ResourceHelper.getString(R.string.action_group);
                break;
            }
            case Ungroup: {
                title = ResourceHelper.getString(R.string.action_ungroup);
                break;
            }
            case SpacingAll: {
                title = ResourceHelper.getString(R.string.action_spacing);
                break;
            }
            case LayerOrderAll: {
                title = ResourceHelper.getString(R.string.action_layer_order);
                break;
            }
            case TextStyleAll: {
                title = ResourceHelper.getString(R.string.action_text_style);
                break;
            }
            case TextAlignmentAll: {
                title = ResourceHelper.getString(R.string.action_text_alignment);
                break;
            }
            case LetterCaseAll: {
                title = ResourceHelper.getString(R.string.action_letter_case);
                break;
            }
            case Alignment: {
                title = ResourceHelper.getString(R.string.action_align);
                break;
            }
            case SendToTop: {
                title = ResourceHelper.getString(R.string.action_send_to_top);
                break;
            }
            case SendToBottom: {
                title = ResourceHelper.getString(R.string.action_send_to_bottom);
                break;
            }
            case UpperCase: {
                title = ResourceHelper.getString(R.string.action_upper_case);
                break;
            }
            case LowerCase: {
                title = ResourceHelper.getString(R.string.action_lower_case);
                break;
            }
            case UseAsBackground: {
                title = ResourceHelper.getString(R.string.action_use_as_background);
                break;
            }
            case RemoveBackground: {
                title = ResourceHelper.getString(R.string.remove_image_background);
                break;
            }
            case ReplaceAudio: {
                title = ResourceHelper.getString(R.string.action_replace_audio);
                break;
            }
            case ReplaceVideo: {
                title = ResourceHelper.getString(R.string.action_replace_video);
                break;
            }
            case ViewVideo: {
                title = ResourceHelper.getString(R.string.view_video);
                break;
            }
            case Autoplay: {
                title = ResourceHelper.getString(R.string.action_autoplay);
                break;
            }
            case Mute: {
                // The label follows the mute flag at construction time: a muted element gets
                // action_mute and an unmuted one gets action_volume_on. Toggling mute later leaves
                // the cached title stale until it is resolved again and reassigned.
                title = ResourceHelper.getString(this.editorElement.getMute() ? R.string.action_mute : R.string.action_volume_on);
                break;
            }
            case MoveToNext: {
                title = ResourceHelper.getString(R.string.action_move_to_next);
                break;
            }
            case VideoControls: {
                title = ResourceHelper.getString(R.string.action_video_controls);
                break;
            }
            case Fullscreen: {
                title = ResourceHelper.getString(R.string.action_fullscreen);
                break;
            }
            case Loop: {
                title = ResourceHelper.getString(R.string.action_loop);
                break;
            }
            case PageAdd: {
                title = ResourceHelper.getString(R.string.add_page);
                break;
            }
            case PageDelete: {
                title = ResourceHelper.getString(R.string.action_delete);
                break;
            }
            case PageDuplicate: {
                title = ResourceHelper.getString(R.string.action_duplicate);
                break;
            }
            case PageResize: {
                title = ResourceHelper.getString(R.string.resize);
                break;
            }
            case PageChangeTemplate: {
                title = ResourceHelper.getString(R.string.change_template);
                break;
            }
            case PageAnimation: {
                title = ResourceHelper.getString(R.string.animations);
                break;
            }
            case PartAdd: {
                title = ResourceHelper.getString(R.string.insert_new);
                break;
            }
            case PartDelete: {
                title = ResourceHelper.getString(R.string.action_delete);
                break;
            }
            case PartDuplicate: {
                title = ResourceHelper.getString(R.string.action_duplicate);
                break;
            }
            case Speed: {
                title = ResourceHelper.getString(R.string.action_speed);
                break;
            }
            case Cut: {
                title = ResourceHelper.getString(R.string.action_cut);
                break;
            }
            case Trim: {
                title = ResourceHelper.getString(R.string.action_trim);
                break;
            }
            case Reverse: {
                title = ResourceHelper.getString(R.string.action_reverse);
                break;
            }
            case FitStretch: {
                title = ResourceHelper.getString(R.string.action_fit_stretch);
                break;
            }
            case Duration: {
                title = ResourceHelper.getString(R.string.duration);
                break;
            }
            case StartTime: {
                title = ResourceHelper.getString(R.string.action_start_time);
                break;
            }
            case DisplayTime: {
                title = ResourceHelper.getString(R.string.action_display_time);
                break;
            }
            default:
                // An unlisted type ends here, and the exception propagates out of the constructor.
                throw new NoWhenBranchMatchedException();
        }
        return title;
    }

    /**
     * Starts from ic_content_copy_24dp, and only the duplicate types keep that value. Every other
     * listed case assigns its own drawable. Empty case blocks have no break, so they fall into the
     * next case, and each such group shares one drawable.
     */
    public final int resolveIcon() {
        int icon = R.drawable.ic_content_copy_24dp;
        switch (this.type) {
            // RotateAll has no break and falls into RotateRight, so the combined rotate entry
            // shows editor_rotate_right.
            case RotateAll: {
            }
            case RotateRight: {
                icon = R.drawable.editor_rotate_right;
                break;
            }
            case RotateLeft: {
                icon = R.drawable.editor_rotate_left;
                break;
            }
            case RotateClear: {
                icon = R.drawable.ic_close_24dp;
                break;
            }
            case BringToFront: {
                icon = R.drawable.editor_bring_to_front;
                break;
            }
            case SendToBack: {
                icon = R.drawable.editor_send_to_back;
                break;
            }
            case ManageLayers: {
                icon = R.drawable.ic_edit_24dp;
                break;
            }
            // LayerOrderAll falls through to Layers, so both show editor_order_all.
            case LayerOrderAll: {
            }
            case Layers: {
                icon = R.drawable.editor_order_all;
                break;
            }
            case EditText: {
                icon = R.drawable.editor_edit_text;
                break;
            }
            // ReplaceElement falls into ReplaceText and shares editor_replace_element.
            case ReplaceElement: {
            }
            case ReplaceText: {
                icon = R.drawable.editor_replace_element;
                break;
            }
            case Delete: {
                icon = R.drawable.editor_delete;
                break;
            }
            case Duplicate: {
                icon = R.drawable.editor_duplicate;
                break;
            }
            case Fade: {
                icon = R.drawable.ic_fade_24dp;
                break;
            }
            // JustifyLeft falls into TextAlignmentAll, so both use editor_justify_left. Cases here
            // are grouped by shared drawable, so their order differs from resolveTitle, and moving
            // a case can silently change what it falls into.
            case JustifyLeft: {
            }
            case TextAlignmentAll: {
                icon = R.drawable.editor_justify_left;
                break;
            }
            case BulletPoints: {
                icon = R.drawable.editor_bullet_points;
                break;
            }
            case JustifyCenter: {
                icon = R.drawable.editor_justify_center;
                break;
            }
            case JustifyRight: {
                icon = R.drawable.editor_justify_right;
                break;
            }
            case JustifyFull: {
                icon = R.drawable.editor_justify_flush;
                break;
            }
            case FontSize: {
                icon = R.drawable.editor_font_size;
                break;
            }
            case LetterSpacing: {
                icon = R.drawable.editor_letter_spacing;
                break;
            }
            case CharacterSpacing: {
                icon = R.drawable.editor_character_spacing;
                break;
            }
            case LineSpacing: {
                icon = R.drawable.editor_line_spacing;
                break;
            }
            case WordSpacing: {
                icon = R.drawable.editor_word_spacing;
                break;
            }
            // FlipAll falls into FlipHorizontal, so the combined flip entry shows the horizontal
            // drawable.
            case FlipAll: {
            }
            case FlipHorizontal: {
                icon = R.drawable.editor_flip_horizontal;
                break;
            }
            case FlipVertical: {
                icon = R.drawable.editor_flip_vertical;
                break;
            }
            case Underline: {
                icon = R.drawable.editor_underline;
                break;
            }
            case Bold: {
                icon = R.drawable.editor_bold;
                break;
            }
            // Italic falls into TextStyleAll, so both show editor_italic.
            case Italic: {
            }
            case TextStyleAll: {
                icon = R.drawable.editor_italic;
                break;
            }
            case Crop: {
                icon = R.drawable.editor_crop;
                break;
            }
            // AddLink falls into RemoveLink, so adding and removing a link show the same
            // editor_add_link drawable.
            case AddLink: {
            }
            case RemoveLink: {
                icon = R.drawable.editor_add_link;
                break;
            }
            case Opacity: {
                icon = R.drawable.editor_opacity;
                break;
            }
            case TextFont: {
                icon = R.drawable.editor_text_font;
                break;
            }
            case Unlock: {
                icon = R.drawable.editor_unlock;
                break;
            }
            case Lock: {
                icon = R.drawable.editor_lock;
                break;
            }
            // Animate falls into PageAnimation, and both use editor_animation.
            case Animate: {
            }
            case PageAnimation: {
                icon = R.drawable.editor_animation;
                break;
            }
            case HighlightColor: {
                icon = R.drawable.editor_highlighter;
                break;
            }
            // VectorFillColor and TextColor fall through two empty blocks to FillColor, so all
            // three share editor_fill_color.
            case VectorFillColor: {
            }
            case TextColor: {
            }
            case FillColor: {
                icon = R.drawable.editor_fill_color;
                break;
            }
            case StrokeColor: {
                icon = R.drawable.editor_stroke_color;
                break;
            }
            case Stroke: {
                icon = R.drawable.editor_stroke;
                break;
            }
            case LockImage: {
                icon = R.drawable.editor_lock_image;
                break;
            }
            case Filters: {
                icon = R.drawable.editor_filters;
                break;
            }
            case ConvertToImageBox: {
                icon = R.drawable.editor_convert_to_image_box;
                break;
            }
            case SwapImage: {
                icon = R.drawable.editor_swap_image;
                break;
            }
            case ReplaceImage: {
                icon = R.drawable.editor_replace_image;
                break;
            }
            case Group: {
                icon = R.drawable.editor_group;
                break;
            }
            case Ungroup: {
                icon = R.drawable.editor_ungroup;
                break;
            }
            case SpacingAll: {
                icon = R.drawable.editor_spacing_all;
                break;
            }
            case LetterCaseAll: {
                icon = R.drawable.editor_letter_case_all;
                break;
            }
            case Alignment: {
                icon = R.drawable.editor_alignment;
                break;
            }
            case SendToTop: {
                icon = R.drawable.editor_send_to_top;
                break;
            }
            case SendToBottom: {
                icon = R.drawable.editor_send_to_bottom;
                break;
            }
            case UpperCase: {
                icon = R.drawable.editor_upper_case;
                break;
            }
            case LowerCase: {
                icon = R.drawable.editor_lower_case;
                break;
            }
            case UseAsBackground: {
                icon = R.drawable.editor_use_as_background;
                break;
            }
            case RemoveBackground: {
                icon = R.drawable.editor_remove_background;
                break;
            }
            case ReplaceAudio: {
                icon = R.drawable.editor_replace_audio;
                break;
            }
            case ReplaceVideo: {
                icon = R.drawable.editor_replace_video;
                break;
            }
            case ViewVideo: {
                icon = R.drawable.editor_view_video;
                break;
            }
            case Autoplay: {
                // The drawable reflects the autoplay flag read now: editor_autoplay_on when it is
                // set, editor_autoplay_off otherwise.
                icon = this.editorElement.getAutoPlay() ? R.drawable.editor_autoplay_on : R.drawable.editor_autoplay_off;
                break;
            }
            case Mute: {
                // A muted element shows editor_volume_off, and an unmuted one shows
                // editor_volume_on.
                icon = this.editorElement.getMute() ? R.drawable.editor_volume_off : R.drawable.editor_volume_on;
                break;
            }
            case MoveToNext: {
                icon = R.drawable.editor_move_to_next;
                break;
            }
            case VideoControls: {
                icon = R.drawable.editor_video_controls;
                break;
            }
            case Fullscreen: {
                icon = R.drawable.editor_fullscreen;
                break;
            }
            case Loop: {
                icon = R.drawable.editor_loop;
                break;
            }
            // Stacked labels let each page action and its part counterpart share one drawable,
            // here and in the delete pair below.
            case PageAdd:
            case PartAdd: {
                icon = R.drawable.ic_queue_24dp;
                break;
            }
            case PageDelete:
            case PartDelete: {
                icon = R.drawable.ic_delete_24dp;
                break;
            }
            // Only breaks, so these two keep the initial ic_content_copy_24dp.
            case PageDuplicate:
            case PartDuplicate: {
                break;
            }
            case PageResize: {
                icon = R.drawable.ic_photo_size_select_large_24dp;
                break;
            }
            case PageChangeTemplate: {
                icon = R.drawable.ic_format_paint_24dp;
                break;
            }
            case Speed: {
                icon = R.drawable.ic_fast_forward_24dp;
                break;
            }
            case Cut: {
                icon = R.drawable.ic_content_cut_24dp;
                break;
            }
            case Trim: {
                icon = R.drawable.ic_space_bar_24dp;
                break;
            }
            case Reverse: {
                icon = R.drawable.ic_fast_rewind_24dp;
                break;
            }
            case FitStretch: {
                icon = R.drawable.ic_zoom_out_map_24dp;
                break;
            }
            // StartTime and Duration fall through to DisplayTime, so all three share
            // ic_access_time_24dp.
            case StartTime: {
            }
            case Duration: {
            }
            case DisplayTime: {
                icon = R.drawable.ic_access_time_24dp;
                break;
            }
            default:
                // As in resolveTitle, an unlisted type throws rather than returning the initial
                // icon.
                throw new NoWhenBranchMatchedException();
        }
        return icon;
    }

    // Highlight color for the action, selected by the ordinal of the action type.
    public final int resolveColor(Context context) {
        // Stays 0 for any ordinal without a case and for any case whose condition fails. The
        // default branch returns it instead of throwing, unlike the other two resolvers.
        int color = 0;
        // Switches on ordinal() rather than on enum constants, so each case number is bound to the
        // declaration order of ElementActionType. Inserting or reordering constants there shifts
        // which action each case handles. Most cases return iconActive when the related element
        // setting differs from its neutral value.
        switch (this.type.ordinal()) {
            case 60: {
                // Any nonzero rotation counts, negative ones included; only exactly 0.0f leaves
                // the color at 0.
                if (this.editorElement.getRotation() != 0.0f) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 26: {
                TextSettings textSettings = this.editorElement.getTextSettings();
                // Missing text settings read as 0 spacing, so there is no highlight. Only a
                // strictly positive line spacing qualifies, so 0.0f and negative values do not.
                if ((textSettings != null ? textSettings.lineSpacing : 0.0f) > 0.0f) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 6: {
                // Highlighted whenever an animation object is present, whatever its contents.
                if (this.editorElement.getAnimation() != null) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 23: {
                TextSettings textSettings = this.editorElement.getTextSettings();
                if (textSettings != null && (textSettings.lineSpacing > 0.0f || textSettings.paragraphSpacing > 0.0f || textSettings.letterSpacing > 0.0f)) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 13: {
                TextSettings textSettings = this.editorElement.getTextSettings();
                // Style flags take precedence: if any of the four is set the result is iconActive
                // and the font check is skipped. Only with all four off and a synthetic font does
                // the error color appear.
                if (textSettings != null && (textSettings.allCaps || textSettings.underline || textSettings.bold || textSettings.italic)) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                } else {
                    // Text settings are fetched again for the font check. Null settings or a null
                    // font leave the color at 0.
                    TextSettings textSettings2 = this.editorElement.getTextSettings();
                    FontVariant font = textSettings2 != null ? textSettings2.font : null;
                    if (font != null && font.synthetic) {
                        color = ResourceHelper.getColorResource(context, R.color.error);
                    }
                }
                break;
            }
            case 18: {
                TextSettings textSettings = this.editorElement.getTextSettings();
                // Compares against the layout-direction default, which is right when
                // ResourceHelper.isRtl() is true and left otherwise. Null settings yield null,
                // which never equals either default, so an element without text settings is
                // highlighted here. For example, in left-to-right with center alignment the result
                // is active, and with left alignment it is 0.
                if ((textSettings != null ? textSettings.alignment : null) != (ResourceHelper.isRtl() ? TextSettings.Alignment.right : TextSettings.Alignment.left)) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 88: {
                Long positionTime = this.editorElement.getPositionTime();
                // A null position time counts as 0, and only a value above 0 highlights.
                if ((positionTime != null ? positionTime.longValue() : 0L) > 0L) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 5: {
                // Only a fade time strictly above 0 highlights.
                if (this.editorElement.getFadeTime() > 0L) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 19: {
                TextSettings textSettings = this.editorElement.getTextSettings();
                // Unlike the default-alignment case above, null settings give null here, which
                // never equals left, so there is no highlight. The same holds for the center,
                // right and flush cases that follow.
                if ((textSettings != null ? textSettings.alignment : null) == TextSettings.Alignment.left) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 20: {
                TextSettings textSettings = this.editorElement.getTextSettings();
                if ((textSettings != null ? textSettings.alignment : null) == TextSettings.Alignment.center) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 21: {
                TextSettings textSettings = this.editorElement.getTextSettings();
                if ((textSettings != null ? textSettings.alignment : null) == TextSettings.Alignment.right) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 22: {
                TextSettings textSettings = this.editorElement.getTextSettings();
                if ((textSettings != null ? textSettings.alignment : null) == TextSettings.Alignment.flush) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 17: {
                TextSettings textSettings = this.editorElement.getTextSettings();
                // Highlighted only when settings exist and allCaps is set.
                if (textSettings != null && textSettings.allCaps) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 24: {
                TextSettings textSettings = this.editorElement.getTextSettings();
                // Null settings count as 0 paragraph spacing.
                if ((textSettings != null ? textSettings.paragraphSpacing : 0.0f) > 0.0f) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 25: {
                TextSettings textSettings = this.editorElement.getTextSettings();
                // Null settings count as 0 letter spacing.
                if ((textSettings != null ? textSettings.letterSpacing : 0.0f) > 0.0f) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 52: {
                // Either flip axis is enough; the two cases below each check a single axis.
                if (this.editorElement.getFlippedHorizontally() || this.editorElement.getFlippedVertically()) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 53: {
                if (this.editorElement.getFlippedHorizontally()) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 54: {
                if (this.editorElement.getFlippedVertically()) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 16: {
                TextSettings textSettings = this.editorElement.getTextSettings();
                // Highlighted only when settings exist and underline is set. This case has no font
                // check.
                if (textSettings != null && textSettings.underline) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 14: {
                TextSettings textSettings = this.editorElement.getTextSettings();
                // Same pattern as the style case above, restricted to bold: bold set gives
                // iconActive, otherwise a synthetic font gives the error color.
                if (textSettings != null && textSettings.bold) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                } else {
                    TextSettings textSettings2 = this.editorElement.getTextSettings();
                    FontVariant font = textSettings2 != null ? textSettings2.font : null;
                    if (font != null && font.synthetic) {
                        color = ResourceHelper.getColorResource(context, R.color.error);
                    }
                }
                break;
            }
            case 15: {
                TextSettings textSettings = this.editorElement.getTextSettings();
                // Same pattern for italic: italic set gives iconActive, otherwise a synthetic font
                // gives the error color.
                if (textSettings != null && textSettings.italic) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                } else {
                    TextSettings textSettings2 = this.editorElement.getTextSettings();
                    FontVariant font = textSettings2 != null ? textSettings2.font : null;
                    if (font != null && font.synthetic) {
                        color = ResourceHelper.getColorResource(context, R.color.error);
                    }
                }
                break;
            }
            case 33: {
                // Uses the same element-type test as the Crop title, plus a crop area being set.
                // Elements of other types are never highlighted here, even when they have a crop
                // area.
                if ((this.editorElement.getType() == ElementType.videoPart || this.editorElement.getType().getTemplate()) && this.editorElement.getCropArea() != null) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 37: {
                // Highlighted unconditionally, with no element state read.
                color = ResourceHelper.getColorResource(context, R.color.iconActive);
                break;
            }
            case 51: {
                // Only values below full opacity highlight: 0.5 gives iconActive, while 1.0 and
                // anything above it leave 0.
                if (this.editorElement.getOpacity() < 1.0f) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 10: {
                TextSettings textSettings = this.editorElement.getTextSettings();
                FontVariant font = textSettings != null ? textSettings.font : null;
                // This case can only produce the error color, never iconActive.
                if (font != null && font.synthetic) {
                    color = ResourceHelper.getColorResource(context, R.color.error);
                }
                break;
            }
            case 9:
            case 47: {
                // The result is the element's own fill color as parsed by ResourceHelper, not a
                // resource color. When parseColor returns null, the color stays 0.
                Integer intColor = ResourceHelper.parseColor(this.editorElement.getFillColor());
                if (intColor != null) {
                    color = intColor;
                }
                break;
            }
            case 48: {
                String fillColor = null;
                Integer intColor;
                // Template elements find their shape by id, while other elements find it by list
                // position, so the same index can select different shapes in the two branches.
                if (this.editorElement.getType().getTemplate()) {
                    List<EditorElement> vectorShapes = this.editorElement.getVectorShapes();
                    if (vectorShapes != null) {
                        // The shape whose id matches the index and that has a fill color
                        EditorElement match = null;
                        Iterator<EditorElement> iterator = vectorShapes.iterator();
                        while (iterator.hasNext()) {
                            EditorElement shape = iterator.next();
                            // A shape needs a non-null fill and an id equal to the index as a
                            // string, so index 2 matches id "2". The first such shape wins, and a
                            // shape with a matching id but no fill is skipped.
                            if (shape.getFillColor() != null && Intrinsics.areEqual(shape.getId(), String.valueOf(this.index))) {
                                match = shape;
                                break;
                            }
                        }
                        if (match != null) {
                            fillColor = match.getFillColor();
                        }
                    }
                    // If vectorShapes is null or no shape matched, fillColor is still null here
                    // and is passed to parseColor; only a non-null result changes color.
                    intColor = ResourceHelper.parseColor(fillColor);
                } else {
                    List<EditorElement> vectorShapes = this.editorElement.getVectorShapes();
                    if (vectorShapes != null) {
                        // Positional lookup: index must lie in 0 to size minus one, because
                        // List.get throws IndexOutOfBoundsException outside that range. A null
                        // entry at that position is tolerated and leaves fillColor null.
                        EditorElement shape = vectorShapes.get(this.index);
                        if (shape != null) {
                            fillColor = shape.getFillColor();
                        }
                    }
                    intColor = ResourceHelper.parseColor(fillColor);
                }
                // The parsed value is used as the color directly, with no resource lookup.
                if (intColor != null) {
                    color = intColor;
                }
                break;
            }
            case 49: {
                // The stroke color is parsed the same way as the fill; a null parse result leaves
                // 0.
                Integer intColor = ResourceHelper.parseColor(this.editorElement.getStrokeColor());
                if (intColor != null) {
                    color = intColor;
                }
                break;
            }
            case 50: {
                Float strokeWidth = this.editorElement.getStrokeWidth();
                // A null stroke width counts as 0, so only a positive width highlights.
                if ((strokeWidth != null ? strokeWidth.floatValue() : 0.0f) > 0.0f) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 57: {
                // Highlighted while the element's image is locked.
                if (this.editorElement.getImageLocked()) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 41: {
                // Highlighted while autoplay is on.
                if (this.editorElement.getAutoPlay()) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 42: {
                // The sense is inverted here: an unmuted element is highlighted and a muted one is
                // not.
                if (!this.editorElement.getMute()) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 43: {
                // This and the next three cases each highlight directly from one boolean flag on
                // the element.
                if (this.editorElement.getMoveToNext()) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 44: {
                if (this.editorElement.getVideoControls()) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 45: {
                if (this.editorElement.getFullscreen()) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 46: {
                if (this.editorElement.getLoop()) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 82: {
                // Any speed other than exactly 1.0f highlights, so 0.5 and 2.0 both give
                // iconActive.
                if (this.editorElement.getSpeed() != 1.0f) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 83: {
                // Highlighted while the cut flag is set.
                if (this.editorElement.getCut()) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 84: {
                // Both times must be set. A start time without an end time, or the reverse, leaves
                // 0.
                if ((this.editorElement.getStartTime() != null) && (this.editorElement.getEndTime() != null)) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 85: {
                // Highlighted while reverse playback is set.
                if (this.editorElement.getReverse()) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            case 86: {
                // Highlighted while the fit-stretch flag is set.
                if (this.editorElement.getFitStretch()) {
                    color = ResourceHelper.getColorResource(context, R.color.iconActive);
                }
                break;
            }
            default:
                break;
        }
        return color;
    }

    public final EditorElement getEditorElement() {
        return this.editorElement;
    }

    public final int getIndex() {
        return this.index;
    }

    /**
     * Returns the stored list itself, so additions made through it change this item's children.
     */
    public final List<ElementActionItem> getChildren() {
        return this.children;
    }

    public final ElementActionType getType() {
        return this.type;
    }

    /**
     * Overrides the cached title; nothing re-derives it from the type afterwards.
     */
    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Only assigns the type. title, icon and color still describe the old type until the caller
     * runs the resolve methods and stores their results.
     */
    public final void setType(ElementActionType type) {
        this.type = type;
    }

    /**
     * The index defaults to 0, which only matters for the vector fill color title and shape
     * lookup.
     */
    public ElementActionItem(Context context, ElementActionType type, EditorElement editorElement) {
        this(context, type, editorElement, 0);
    }

    public ElementActionItem(Context context, ElementActionType type, EditorElement editorElement, int index, int mask) {
        // When the bit with value 8 is set in mask, the given index is replaced by 0; other bits
        // are ignored. For example, mask 8 or 9 with index 5 yields 0, while mask 0 or 1 with
        // index 5 keeps 5.
        this(context, type, editorElement, (mask & 8) != 0 ? 0 : index);
    }
}
