/*
 * Declares no constants or methods; its body is empty.
 */
package game.define;

public interface GameDefine {
}
