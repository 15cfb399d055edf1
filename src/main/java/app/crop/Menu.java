/*
 * Holds one menu identifier, a blank final assigned in the static initializer.
 */
package app.crop;

public final class Menu {
   public static final int crop_image_menu;

   static {
      crop_image_menu = 2131689483;
   }
}
