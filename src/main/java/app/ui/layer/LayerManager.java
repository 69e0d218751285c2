/*
 * Keeps layers in an array sorted ascending by unique order values and grows it by five slots when
 * it fills. Layers are added, reordered, looked up, activated and removed either by order value or
 * by name. Removal shifts later entries down, so slots 0 to count-1 stay filled and the rest are
 * null. getLayer(i, false) indexes by array position, while getLayer(order, true) searches by
 * order value. Add, reorder and remove are synchronized; lookups, clear, removeInvisible and
 * activation are not.
 */
package app.ui.layer;

public class LayerManager {

	private volatile Layer layers[];
	private volatile int count;

	public LayerManager() {
		layers = new Layer[5];
		// On a fresh array this only nulls the five empty slots.
		clear();
	}

	/**
	 * @param layer
	 */
	public synchronized void addLayer(Layer layer) throws Exception {
		// reject a layer whose order is already in use
		boolean cancel = false;
		// A duplicate order throws before the array is touched.
		for (int i = 0; i < count; i++) {
			if (layers[i] != null)
				if (layer.getOrder() == layers[i].getOrder()) {
					cancel = true;
					break;
				}
		}
		if (cancel) {
			throw new Exception("Add Layer Error: the Layer Index has used");
		}

		cancel = false;

		// Grow first so the right shift below always has a free last slot.
		growIfFull();

		int index;
		for (index = 0; index < count; index++) {
			if (layers[index] != null)
				if (layer.getOrder() < layers[index].getOrder()) {
					// insert tlayer before layers[index]
					cancel = true;
					// Shift the tail right by one; for example, orders [1,3,5] with 4 inserted
					// stop at index 2 and give [1,3,4,5].
					System.arraycopy(layers, index, layers, index + 1,
							layers.length - (index + 1));
					layers[index] = layer;
					count++;
					break;
				}
		}
		// Reached when no existing order is larger, including when the manager is empty.
		if (!cancel || (index >= count)) {
			// no larger order found, insert at the end
			layers[count++] = layer;
		}
	}

	/**
	 * 
	 * @return true if the array was enlarged
	 */
	private boolean growIfFull() {
		// Grows in steps of five and copies references; the new slots are already null from array
		// creation.
		if (count >= layers.length) {
			Layer newLayers[] = new Layer[layers.length + 5];
			System.arraycopy(layers, 0, newLayers, 0, layers.length);
			for (int i = layers.length; i < newLayers.length; i++)
				newLayers[i] = null;
			layers = newLayers;
			return true;
		}
		return false;
	}

	/**
	 * Renumbers the layer whose order is index to newIndex. It fails if newIndex is taken or index
	 * is absent, then bubbles that one layer toward its sorted place; the other entries are still
	 * sorted, so one pass in one direction is enough.
	 */
	public synchronized boolean setLayerOrder(int index, int newIndex) {
		boolean cancel = false, checkOld = false;
		int oldIndex = -1;
		for (int i = 0; i < count; i++) {
			if (layers[i] != null)
				if (newIndex == layers[i].order) {
					// if the newIndex has used, cancel
					cancel = true;
					break;
				} else if (index == layers[i].order) {
					// otherwise, remember the position of the layer to move
					oldIndex = i;
				}
		}
		if (!cancel && (oldIndex > -1)) {
			getLayer(index, true).order = newIndex;
			// sort it
			int i;
			// For example, orders [2,4,6] with 6 moved to 3: the neighbour 4 is greater than 3, so
			// swaps carry it forward, giving [2,3,4].
			if ((oldIndex > 0) && (layers[oldIndex - 1].order > newIndex)) {
				// to the front
				for (i = oldIndex; i >= 1; i--)
					if (layers[i].order < layers[i - 1].order) {
						Layer tlayer = layers[i];
						layers[i] = layers[i - 1];
						layers[i - 1] = tlayer;
					}
			} else if ((oldIndex < count - 1)
					&& (layers[oldIndex + 1].order < newIndex)) {
				// to the end
				for (i = oldIndex; i < count - 1; i++)
					if (layers[i].order > layers[i + 1].order) {
						Layer tlayer = layers[i + 1];
						layers[i + 1] = layers[i];
						layers[i] = tlayer;
					}
			} else
				return true;
			return true;
		}
		return false;
	}

	/**
	 * Remove a Layer from LayerManager
	 * 
	 * @param index
	 * @param dispose
	 * @return boolean
	 */
	public synchronized boolean removeLayer(int index, boolean dispose) {
		// Here index is an order value, not an array position.
		for (int i = 0; i < count; i++)
			if (layers[i].getOrder() == index) {
				if (dispose)
					layers[i].dispose();
				if (i + 1 < count)
					System.arraycopy(layers, i + 1, layers, i, count - i
							- 1); // arraycopy
				// The tail has moved left by one, so clear the freed last slot.
				layers[--count] = null;
				return true;
			}
		return false;
	}

	public synchronized boolean removeLayerByName(String name) {
		for (int i = 0; i < count; i++)
			if (name.equals(layers[i].name)) {
				// Removing by order disposes the layer and compacts the array.
				removeLayer(layers[i].getOrder(), true);
				return true;
			}
		return false;
	}

	/**
	 * remove all Layers in the LayerManager
	 */
	public void clear() {
		count = 0;
		// Walks the whole capacity, not just count, disposing every non-null slot.
		for (int i = 0; i < layers.length; i++) {
			if (layers[i] != null)
				layers[i].dispose();
			layers[i] = null;
		}
		System.gc();
	}

	/**
	 * remove all layers flagged by isPersistent() whose frame count has
	 * run out
	 */
	public void removeInvisible() {
		// After a removal, the next layer slides into slot i, so i steps back to recheck that
		// slot; size() is read again on each pass.
		for (int i = 0; i < this.size(); i++)
			if (layers[i].isPersistent() && layers[i].frames == 0) {
				removeLayer(layers[i].getOrder(), true);
				i--;
			}

		System.gc();
	}

	public int size() {
		return count;
	}

	public Layer getLayer(int index, boolean byIndex) {
		if (!byIndex) {
			if (index >= count)
				return null;
			else
				return layers[index];
		} else {
			for (int i = 0; i < count; i++) {
				if (layers[i].getOrder() == index) {
					return layers[i];
				}
			}
			return null;
		}
	}

	public Layer getLayerByName(String name) {
		for (int i = 0; i < count; i++)
			if (name.equals(layers[i].name)) {
				return layers[i];
			}
		return null;
	}

	public void destroy() {
		clear();
		layers = null;
	}

	/**
	 * Returns one more than the end of the first run of consecutive orders starting at layers[0].
	 * For example, [1,2,3,7] gives 4, [1,5] gives 2 and [3,4] gives 5; an empty manager gives 1.
	 */
	public int nextIndex() {
		if (count == 1)
			return layers[0].getOrder() + 1;
		else if (count == 0)
			return 1;
		else {
			int i = 0;
			while ((i + 1) < count) {
				if (1 >= (layers[i + 1].getOrder() - layers[i].getOrder()))
					i++;
				else
					break;
			}
			return layers[i].getOrder() + 1;
		}
	}

	/**
	 * Matches by order value and sets both visibility and the frame budget.
	 */
	public boolean setLayerActive(int order, boolean active, int frames) {
		for (int i = 0; i < count; i++)
			if (layers[i].getOrder() == order) {
				layers[i].setActive(active, frames);
				return true;
			}
		return false;
	}

	public boolean setLayerActiveByName(String name, boolean active, int frames) {
		for (int i = 0; i < count; i++) {
			if (name.equals(layers[i].name)) {
				layers[i].setActive(active, frames);
				return true;
			}
		}
		return false;
	}

	/**
	 * set all layers visible
	 */
	public void showAll() {
		for (int i = 0; i < count; i++) {
			// Each layer gets a budget of one paint, the same as a newly built layer.
			layers[i].setActive(true, 1);
		}
	}
}
