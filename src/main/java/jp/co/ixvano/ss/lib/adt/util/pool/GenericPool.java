/*
 * Reuses items: obtainPoolItem hands out the most recently returned item, or a new one from the
 * subclass's onAllocatePoolItem when none is held. Both methods lock the pool instance, which
 * guards the ArrayDeque.
 */
package jp.co.ixvano.ss.lib.adt.util.pool;

import java.util.ArrayDeque;

/**
 * 汎用オブジェクトプール<br>
 * <br>
 * 返却されたアイテムを保持し、次の取得時に再利用する。<br>
 * 取得・返却は複数スレッドから同時に呼び出してよい。<br>
 *
 * @param <T> アイテムの型
 */
public abstract class GenericPool<T> {

	/**
	 * 返却済みアイテム保持用
	 */
	private final ArrayDeque<T> _dequeItems = new ArrayDeque<T>();

	/**
	 * 新しいアイテムを生成する
	 * @return 生成したアイテム
	 */
	protected abstract T onAllocatePoolItem();

	/**
	 * アイテムを取得する
	 * @return 返却済みのアイテム、無ければ新しいアイテム
	 */
	public synchronized T obtainPoolItem() {
		final T item = _dequeItems.poll();
		return item != null ? item : onAllocatePoolItem();
	}

	/**
	 * アイテムを返却する
	 * @param item 再利用するアイテム
	 */
	public synchronized void recyclePoolItem(final T item) {
		// Pushing to the head that poll reads from makes reuse last-in, first-out; ArrayDeque
		// rejects null, so returning null throws NullPointerException.
		_dequeItems.push(item);
	}
}
