/*
 * Adds claim entries to the world map's right-click menu by appending them to the option list that
 * the menu method returns. It reads the mouse block X and Z and a dimension value from the GUI's
 * fields by reflection, then passes them, the GUI and the list to HfWorldMapClaimActions. Any
 * reflection failure leaves the menu unchanged.
 */
package dev.dorravo.client.mixin.xaero;

import dev.dorravo.client.xaero.HfWorldMapClaimActions;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "xaero.map.gui.GuiMap", remap = false)
public abstract class GuiMapClaimMixin {

	/**
	 * At RETURN the list is edited in place and the return value is not replaced, so the caller
	 * sees the appended entries.
	 */
	@Inject(method = "getRightClickOptions", at = @At("RETURN"), remap = false)
	private void dorravo$appendClaimCard(CallbackInfoReturnable<ArrayList<?>> cir) {
		try {
			Class<?> guiClass = this.getClass();
			int mouseBlockPosX = readInt(guiClass, this, "mouseBlockPosX");
			int mouseBlockPosZ = readInt(guiClass, this, "mouseBlockPosZ");
			// Fall back through the other dimension fields when the mouse one is unset
			Object mouseBlockDim = readObject(guiClass, this, "mouseBlockDim");
			if (mouseBlockDim == null) {
				mouseBlockDim = readObject(guiClass, this, "rightClickDim");
			}
			// The dimension can still be null after all three reads, and it is passed on as null.
			if (mouseBlockDim == null) {
				mouseBlockDim = readObject(guiClass, this, "lastViewedDimensionId");
			}

			HfWorldMapClaimActions.appendRightClickOptionsRaw(
					this,
					(ArrayList) cir.getReturnValue(),
					mouseBlockPosX,
					mouseBlockPosZ,
					mouseBlockDim
			);
		} catch (ReflectiveOperationException ignored) {
		}
	}

	private static int readInt(Class<?> guiClass, Object gui, String fieldName) throws ReflectiveOperationException {
		Field field = findField(guiClass, fieldName);
		// Fields are looked up again and made accessible on every read because nothing is cached,
		// so private fields stay readable.
		field.setAccessible(true);
		return field.getInt(gui);
	}

	private static Object readObject(Class<?> guiClass, Object gui, String fieldName) throws ReflectiveOperationException {
		Field field = findField(guiClass, fieldName);
		field.setAccessible(true);
		return field.get(gui);
	}

	// Searches the class and its superclasses for a declared field
	private static Field findField(Class<?> guiClass, String fieldName) throws NoSuchFieldException {
		Class<?> cursor = guiClass;
		// The nearest declaration wins, so a subclass field hides a field with the same name
		// further up the hierarchy.
		while (cursor != null && cursor != Object.class) {
			try {
				return cursor.getDeclaredField(fieldName);
			} catch (NoSuchFieldException ignored) {
				cursor = cursor.getSuperclass();
			}
		}
		throw new NoSuchFieldException(fieldName);
	}
}
