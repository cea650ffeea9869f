package rpg.extend.gameUtils;

/**
 * 精灵移动的接口抽象
 */
public interface MoveHandler {

	// 左移n步
        public void moveLeft(int steps);

	// 右移n步
        public void moveRight(int steps);

	// 上移n步
        public void moveUp(int steps);

	// 下移n步
        public void moveDown(int steps);

	// 停止移动
	public void stopMoving();
}
