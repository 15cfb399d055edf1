/*
 * Declares CropTransformation, the mutable scale-and-pivot record that CropPictureDrawable fills
 * in and passes to Canvas.scale, inside a holder reached through the shared INSTANCE. Equality,
 * hashing and text output all cover the same four float fields.
 */
package app.callbacks2;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.dorderio.core.util.StringBuilders;
import kotlin.jvm.internal.Intrinsics;

public final class CropTransformations {
    public static final CropTransformations INSTANCE = new CropTransformations();

    static {
        new Matrix();
        new RectF(0.0f, 0.0f, 0.0f, 0.0f);
        new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    }

    public static final class CropTransformation {
        public float pivotX;
        public float pivotY;
        public float scaleX;
        public float scaleY;

        public CropTransformation(float scaleX, float scaleY, float pivotX, float pivotY) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
        }

        // Bits of i select the defaults: scale 1 and pivot 0
        public CropTransformation(float f, float f2, float f3, float f4, int i) {
            // Example: mask 3 forces both scales to 1 but keeps f3 and f4 as the pivots, while
            // mask 0 uses all four arguments as given.
            float scaleX = (i & 1) != 0 ? 1.0f : f;
            float scaleY = (i & 2) != 0 ? 1.0f : f2;
            float pivotX = (i & 4) != 0 ? 0.0f : f3;
            f4 = (i & 8) != 0 ? 0.0f : f4;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.pivotX = pivotX;
            this.pivotY = f4;
        }

        public CropTransformation() {
            // Mask 15 selects every default, so the zero arguments are ignored and the no-argument
            // instance is the identity: scale 1,1 around pivot 0,0.
            this(0.0f, 0.0f, 0.0f, 0.0f, 15);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof CropTransformation)) {
                return false;
            }
            CropTransformation cropTransformation = (CropTransformation) obj;
            // Boxing and areEqual compare through Float.equals, so NaN equals NaN and 0.0f differs
            // from -0.0f, unlike a plain == comparison.
            if (!Intrinsics.areEqual(Float.valueOf(this.scaleX), Float.valueOf(cropTransformation.scaleX))) {
                return false;
            }
            if (!Intrinsics.areEqual(Float.valueOf(this.scaleY), Float.valueOf(cropTransformation.scaleY))) {
                return false;
            }
            if (!Intrinsics.areEqual(Float.valueOf(this.pivotX), Float.valueOf(cropTransformation.pivotX))) {
                return false;
            }
            return Intrinsics.areEqual(Float.valueOf(this.pivotY), Float.valueOf(cropTransformation.pivotY));
        }

        @Override
        public int hashCode() {
            // Uses floatToIntBits on scaleX and pivotY, the same bitwise view of floats that
            // equals relies on through Float.equals.
            return Float.floatToIntBits(this.pivotY) + com.dorderio.core.util.StringBuilders.a(this.pivotX, com.dorderio.core.util.StringBuilders.a(this.scaleY, Float.floatToIntBits(this.scaleX) * 31, 31), 31);
        }

        @Override
        public String toString() {
            // Fields appear in constructor order, with pivotY and the closing ')' appended by
            // finishFloat.
            StringBuilder sbA = StringBuilders.newBuilder("CropTransformation(scaleX=");
            sbA.append(this.scaleX);
            sbA.append(", scaleY=");
            sbA.append(this.scaleY);
            sbA.append(", pivotX=");
            sbA.append(this.pivotX);
            sbA.append(", pivotY=");
            return StringBuilders.finishFloat(sbA, this.pivotY, ')');
        }
    }
}
