package event;

import org.jetbrains.annotations.Nullable;

/**
 * 一次性持有者
 * 规则是get一次之后就再也拿不到了
 *
 */
public class OneShotHolder<T> {
    public final T value;
    public boolean taken;

    /**
     * Creates a OneShotHolder wrapping the given value.
     * @param value the value wrapped
     */
    public OneShotHolder(T value) {
        this.value = value;
    }

    /**
     * Returns the wrapped value if it hasn't been previously returned before,
     * otherwise returns null.
     * @return the wrapped value, or null
     */
    @Nullable
    public final T getContentIfNotHandled() {
        if (this.taken) {
            return null;
        }
        this.taken = true;
        return this.value;
    }
}
