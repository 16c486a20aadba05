// Stand-in for Xaero's IRightClickableElement (not served by any registry here): a map element that owns a right-click menu.
package xaero.map.gui;

public interface IRightClickableElement {
}
