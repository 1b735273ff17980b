final class Rect {
    int left, top, width, height;

    public Rect() {
        top = left = width = height = 0;
    }

    public Rect(final Rect origin) {
        left = origin.left;
        top = origin.top;
        width = origin.width;
        height = origin.height;
    }

    final public int getRight() {
        return left + width;
    }

    final public int getBottom() {
        return top + height;
    }

    final public int getCenterX() {
        return left + width / 2;
    }

    final public int getCenterY() {
        return top + height / 2;
    }

    /**
     * Check if two rectangles intersected
     * @param rect Rect
     * @return boolean
     */
    final public boolean intersects(final Rect rect) {
        // Rectangles that only touch, one's bottom or right edge on the other's top or left, do
        // not overlap, whichever way round they are compared.
        if (getBottom() <= rect.top) return false;

        if (top >= rect.getBottom()) return false;

        if (getRight() <= rect.left) return false;

        if (left >= rect.getRight()) return false;

        return true;
    }
}
