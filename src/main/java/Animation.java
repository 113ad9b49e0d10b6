/*
 * Holds a rectangular hit region plus UI state fields, and answers whether a point falls inside
 * it. contains() picks its test by type: types 0 and 1 check the rectangle with inclusive edges,
 * and type 2 first checks a four-value bounding box and then asks its children. Any other type
 * value gives false.
 */
import java.util.Vector;

public final class Animation {
    int x = 0;
    int y = 0;
    int cursor;
    int baseY;
    int selected;
    int type = 0;
    int group;
    int hover;
    int anchorX;
    int anchorY;
    int actionId = -1;
    int textRow;
    private int width = 0;
    private int height = 0;
    private int dirtyFlag = 0;
    private Vector children;
    private int mis[];


    /**
     * Leaves type at 0 and every bound at 0, so contains() only accepts the single point (0,0).
     */
    public Animation() {
        selected = -1;
    }


    public Animation(int type, int textRow, int y, int rightInset, int height, int width, int actionId) {
        // Right-aligns against Screen.baseHeight. For example, rightInset 10 and width 50 give x =
        // 240 - 10 - 50 = 180.
        this.x = Screen.baseHeight - rightInset - width;
        this.y = y;
        this.width = width;
        this.height = height;
        this.type = type;
        this.dirtyFlag = 0;
        this.actionId = actionId;
        this.textRow = textRow;
        this.baseY = textRow;
        if (this.type == 2) {
            // contains() reads the four slots as left, top, right, bottom. Each starts at -1, so
            // no point except (-1,-1) passes the box test.
            this.mis = new int[4];

            for (int i = 0; i < this.mis.length; i++) {
                this.mis[i] = -1;
            }

            this.children = new Vector();
        }

        this.selected = -1;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final boolean contains(int x, int y) {
        if (this.type == 0) {
            // Both edges are inclusive. With x 10 and width 20, points from 10 to 30 match, which
            // is 21 columns.
            if (x >= this.x && x <= this.x + this.width && y >= this.y && y <= this.y + this.height) {
                return true;
            }
        } else {
            if (this.type == 1) {
                if (x >= this.x && x <= this.x + this.width && y >= this.y && y <= this.y + this.height) {
                    return true;
                }

                return false;
            }

            if (this.type == 2) {
                // A point must be inside the group box before any child is asked.
                if ((x < this.mis[0] || x > this.mis[2]) || (y < this.mis[1] || y > this.mis[3])) {
                    return false;
                }

                // Children are asked from last to first, and the first one that matches ends the
                // search with true.
                for (int i = this.children.size() - 1; i >= 0; --i) {
                    Animation child = (Animation) this.children.elementAt(i);

                    if (child.contains(x, y)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
