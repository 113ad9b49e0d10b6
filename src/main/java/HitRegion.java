/*
 * Tests whether a point lies inside a screen region. The kind and variant fields pick the test:
 * rectangle, circle or diamond for kind 0, and plain rectangle for kind 1. Kind 2 first checks a
 * bounding box, then asks its child regions from last to first. It records the matching child's
 * index in a static field that all instances share.
 */
import java.util.Vector;

public class HitRegion
{
    // 点击/触摸区域，支持矩形、圆形、三角形以及由子区域组成的复合区域

    int left;
    int top;
    int width;
    int height;
    int kind;
    int variant;
    int spare;
    int originalT;
    int reserveA;
    int selected;
    int reserveB;
    int reserveC;
    int reserveD;
    int reserveE;

    static boolean enabled = false;

    private Vector children;
    /**
     * Shared by every instance. Each kind 2 test writes the index of the matching child, or -1, so
     * read it straight after the call that should set it.
     */
    static int lastHitIndex;
    private int[] childBounds;

    int extraP;
    int layer, zOrder, stateCode;
    int tag;

    public HitRegion()
    {
        // 构造函数，用于创建空区域
        this.top = this.left = kind = variant = extraP = layer = 0;
        height = this.width = 0;
        // zOrder and selected start at -1, and the shared lastHitIndex is cleared for all regions.
        zOrder = -1;
        lastHitIndex = -1;
        stateCode = 0;
        selected = -1;
    }

    public HitRegion(
        int variant,
        int kind,
        int tag,
        int x,
        int y,
        int width,
        int height,
        int layer,
        int zOrder,
        int stateCode)
    {
        if (false)
        {
            // 旋转区域：交换位置和尺寸

            int dm = x;

            // 先旋转x和y位置
            x = LayoutConstants.screenHeight2 - y - height;
            y = dm;

            // 然后交换宽度和高度以旋转
            dm = width;
            width = height;
            height = dm;
        }

        this.left = x;
        this.top = y;
        this.width = width;
        this.height = height;

        // The first argument is stored in kind and the second in variant.
        this.kind = variant;
        this.variant = kind;

        this.layer = layer;
        this.zOrder = zOrder;
        this.stateCode = stateCode;

        this.tag = tag;
        this.originalT = tag;

        // Only kind 2 gets a child list and bounds, and contains reads them only for kind 2.
        if (this.kind == 2)
        {
            childBounds = new int[4]; // 边界框：左、上、右、下
            for (int i = 0; i < childBounds.length; i++)
                childBounds[i] = -1;
            children = new Vector();
        }

        selected = -1;
    }

    public void setBounds(int x, int y, int w, int h)
    {
        left = x;
        top = y;

        width = w;
        height = h;
    }

    public boolean contains(int x, int y)
    {
        if (kind == 0) // 普通
        {
            // The test is inclusive on every edge: with left 10 and width 20, x from 10 through 30
            // passes.
            if (variant == 0) // 矩形
            {
                // 检查边界框是否包含
                if (x < left || x > left + width || y < top || y > top + height)
                    return false;
                return true;
            }
            else if (variant == 1) // 圆形
            {
                // The radius is half the width, and height only places the centre. With left 0,
                // top 0 and width 10, the centre is (5,5), and (8,9) gives 9 + 16 - 25 = 0, which
                // counts as inside.
                int xc = left + (width >> 1);
                int yc = top + (height >> 1);
                int xr = x - xc;
                int yr = y - yc;

                return xr * xr + yr * yr - (width >> 1) * (width >> 1) <= 0;
            }
            else if (variant == 2) // 三角形
            {
                // x becomes the distance to the nearer vertical edge and y the distance from the
                // horizontal centre line, so t < 0 accepts a diamond with corners at the edge
                // midpoints. In a 10 by 10 region at the origin, (5,5) gives t = -50 and passes;
                // (1,1) gives x 1, y 4, t = 30 and fails.
                int xc = left + (width >> 1);
                int yc = top + (height >> 1);

                if (x > xc)
                    x = left + width - x;
                else
                    x = x - left;

                if (y > yc)
                    y = (height >> 1) - height - top + y;
                else
                    y = top - y + (height >> 1);

                // 测试是否在子三角形中

                int t = width * y - x * height;
                return t < 0;
            }
        }
        else if (kind == 1) // 简单
        {
            // 检查边界框是否包含
            if (x < left || x > left + width || y < top || y > top + height)
                return false;

            return true;
        }
        else if (kind == 2) // 复杂
        {
            // 检查边界框是否包含
            if (x < childBounds[0] || x > childBounds[2] ||
                y < childBounds[1] || y > childBounds[3])
            {
                lastHitIndex = -1;
                return false;
            }

            // 现在给子区域一个机会
            for (int i = children.size() - 1; i >= 0; i--)
            {
                // 从Z顺序顶部开始向下检查
                HitRegion r = (HitRegion)children.elementAt(i);
                // A nested composite may set lastHitIndex itself, but on a match it is overwritten
                // with this level's index.
                if (r.contains(x, y))
                {
                    lastHitIndex = i;
                    return true;
                }
            }

            lastHitIndex = -1;
        }

        return false;
    }
}
