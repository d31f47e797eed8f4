package com.peltabex.android.marketing;

/**
 * A place in the game where marketing content is shown, and how it is shown.
 */
public interface PeltabexBillboard {

    /** What the game hands on when content is attached to a billboard. */
    class AttachParameters {
    }

    /** How content is presented. */
    enum PresentationStyle {
        None, Dialog, Fullscreen_Hide, Fullscreen_Under
    }

    /** The size content asks for in one orientation. */
    class Dimensions {
        public enum LayoutOrientation {
            Portrait, Landscape
        }

        public final LayoutOrientation orientation;
        public final int w;
        public final int h;

        public Dimensions(LayoutOrientation orientation, int w, int h) {
            this.orientation = orientation;
            this.w = w;
            this.h = h;
        }

        @Override
        public boolean equals(Object o) {
            // Also false for null; hashCode uses the same three fields, so instances work as set
            // elements.
            if (!(o instanceof Dimensions)) {
                return false;
            }
            Dimensions that = (Dimensions) o;
            return orientation == that.orientation && w == that.w && h == that.h;
        }

        @Override
        public int hashCode() {
            // Requires a non-null orientation.
            return (orientation.hashCode() * 31 + w) * 31 + h;
        }
    }
}
