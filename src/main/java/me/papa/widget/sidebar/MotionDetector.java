/*
 * Classifies a one-finger gesture as horizontal, vertical or still undecided by comparing the
 * first recorded touch with the latest one. It also owns a VelocityTracker that is fed each added
 * move. start() must run first on each gesture, because it copies the down event and obtains the
 * tracker. reset() recycles the tracker and leaves the detector not started.
 */
package me.papa.widget.sidebar;

import android.view.MotionEvent;
import android.view.VelocityTracker;

import me.papa.utils.DisplayManager;

public class MotionDetector {

    /**
     * UNKNOWN means no direction has been decided yet. detect() keeps returning it until the
     * finger has travelled far enough.
     */
    public enum MotionIntent {
        UNKNOWN, VIRTICAL_SCROLL, HORIZONTAL_SCROLL
    }

    /**
     * 最小检测长度
     */
    private final static int touchSlop = DisplayManager.dipToPixel(5);

    /**
     * 速度追踪
     */
    private VelocityTracker velocityTracker;

    /**
     * 开始触摸事件
     */
    private MotionEvent startEvent;

    /**
     * 上一次触摸事件
     */
    private MotionEvent lastEvent;

    /**
     * 更新触摸事件
     *
     * @param event
     *            触摸事件
     */
    public void addMotionEvent(final MotionEvent event) {
        // Keeps a copy of the event, since the framework may reuse the object it passes in. The
        // tracker exists only after start(), so this needs start() to have run since the last
        // reset().
        lastEvent = MotionEvent.obtain(event);
        velocityTracker.addMovement(event);
    }

    /**
     * 查找当前的手势指向
     *
     */
    public MotionIntent detect() {
        // 如果没有手势开始就触发移动手势则视为没有移动手势
        if (null == startEvent || null == lastEvent) {
            return MotionIntent.UNKNOWN;
        }

        // Distances are absolute, so it does not matter which way the finger moves. touchSlop is 5
        // dip, converted to pixels once when the class loads.
        float offsetX = Math.abs(startEvent.getX() - lastEvent.getX());
        float offsetY = Math.abs(startEvent.getY() - lastEvent.getY());

        // 如果触摸长度小于检测限制长度, 则视为未知
        if (offsetX < touchSlop && offsetY < touchSlop) {
            // The gesture stays undecided while both axes are under touchSlop. Once either axis
            // reaches it, horizontal wins unless x travel is at most half the y travel. For
            // example, 6 px across and 10 px down gives 6 > 5, which is HORIZONTAL_SCROLL; 4
            // across and 10 down gives VIRTICAL_SCROLL.
            return MotionIntent.UNKNOWN;
        }

        // 计算手势移动趋势
        return offsetX > offsetY * 0.5 ? MotionIntent.HORIZONTAL_SCROLL : MotionIntent.VIRTICAL_SCROLL;
    }

    /**
     * 返回当前的速度追踪器
     *
     * @return velocityTracker
     */
    public VelocityTracker getVelocityTracker() {
        return this.velocityTracker;
    }

    /**
     * 速度跟踪器是否已经启动
     *
     * @return true 已启动 false 未启动
     */
    public boolean isStarted() {
        return this.velocityTracker != null;
    }

    /**
     * 回收速度跟踪器
     */
    public void reset() {
        if (this.velocityTracker != null) {
            // Returns the tracker to the pool. Nulling the field makes isStarted() false and lets
            // start() obtain a new one.
            this.velocityTracker.recycle();
            this.velocityTracker = null;
        }
    }

    /**
     * 记录开始触摸事件并重新获取速度跟踪器。
     *
     * @param event
     */
    public void start(final MotionEvent event) {
        // Releases any tracker left over from an earlier gesture, so its samples do not mix into
        // this one.
        if (this.velocityTracker != null) {
            this.reset();
        }

        this.startEvent = MotionEvent.obtain(event);
        this.velocityTracker = VelocityTracker.obtain();
    }

}
