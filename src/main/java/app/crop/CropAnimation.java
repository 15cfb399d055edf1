/*
 * Animates a crop overlay and an image view together from a start state to an end state by linear
 * interpolation. A caller fills the public start and end rectangles, point arrays and matrix value
 * arrays, then starts the animation. On each frame applyTransformation blends them by the
 * interpolated time and pushes the results into the overlay's window and bounds and into the image
 * matrix. When the animation ends, it removes itself from the image view.
 */
package app.crop;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.theartofdev.edmodo.cropper.CropOverlayView;

public final class CropAnimation extends Animation implements Animation.AnimationListener {
   public final ImageView imageView;
   public final CropOverlayView cropView;
   /**
    * Eight values per state for the overlay bounds; startPoints and endPoints must be filled
    * before the animation starts, since every frame reads them.
    */
   public final float[] startPoints = new float[8];
   public final float[] endPoints = new float[8];
   public final RectF startRect = new RectF();
   public final RectF endRect = new RectF();
   /**
    * Nine values each, the layout that Matrix.getValues and Matrix.setValues use.
    */
   public final float[] startMatrix = new float[9];
   public final float[] endMatrix = new float[9];
   public final RectF currentRect = new RectF();
   public final float[] currentPoints = new float[8];
   public final float[] currentMatrix = new float[9];

   public CropAnimation(ImageView imageView, CropOverlayView cropView) {
      this.imageView = imageView;
      this.cropView = cropView;
      // Runs for 300 ms, keeps its final frame after finishing, and eases in and out, so
      // interpolatedTime changes slowly near 0 and 1.
      this.setDuration(300L);
      this.setFillAfter(true);
      this.setInterpolator(new AccelerateDecelerateInterpolator());
      this.setAnimationListener(this);
   }

   @Override
   public void applyTransformation(float interpolatedTime, Transformation transformation) {
      // Each value is start + (end - start) * t: left going from 0 to 100 gives 50 at t = 0.5 and
      // exactly the end value at t = 1.
      this.currentRect.left = this.startRect.left + (this.endRect.left - this.startRect.left) * interpolatedTime;
      this.currentRect.top = this.startRect.top + (this.endRect.top - this.startRect.top) * interpolatedTime;
      this.currentRect.right = this.startRect.right + (this.endRect.right - this.startRect.right) * interpolatedTime;
      this.currentRect.bottom = this.startRect.bottom + (this.endRect.bottom - this.startRect.bottom) * interpolatedTime;
      this.cropView.setCropWindowRect(this.currentRect);

      int i = 0;

      int count;
      for(count = this.currentPoints.length; i < count; ++i) {
         this.currentPoints[i] = this.startPoints[i] + (this.endPoints[i] - this.startPoints[i]) * interpolatedTime;
      }

      this.cropView.setBounds(this.currentPoints, this.imageView.getWidth(), this.imageView.getHeight());
      i = 0;

      for(count = this.currentMatrix.length; i < count; ++i) {
         this.currentMatrix[i] = this.startMatrix[i] + (this.endMatrix[i] - this.startMatrix[i]) * interpolatedTime;
      }

      Matrix matrix = this.imageView.getImageMatrix();
      matrix.setValues(this.currentMatrix);
      this.imageView.setImageMatrix(matrix);
      this.imageView.invalidate();
      this.cropView.invalidate();
   }

   @Override
   public void onAnimationStart(Animation animation) {
   }

   @Override
   public void onAnimationEnd(Animation animation) {
      this.imageView.clearAnimation();
   }

   @Override
   public void onAnimationRepeat(Animation animation) {
   }
}
