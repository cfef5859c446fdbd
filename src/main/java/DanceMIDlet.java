/*
 * Runs Dance on a single canvas: the constructor creates it, starts its thread and shows it, so
 * startApp and pauseApp have nothing left to do. shutdown undoes those steps in reverse order,
 * then destroyApp tells the platform the application has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main entry point (MIDlet) to Dance.
 * <p>
 * Utiliza a tela principal (Canvas) para implementar a interface do usuário.
 */
public final class DanceMIDlet extends MIDlet {

	/**
	 * Referência para tela principal - Canvas.
	 */
	private DanceCanvas canvas;

	/**
	 * Cria a tela principal, inicia sua thread e define a Canvas como a tela atual.
	 */
	public DanceMIDlet() {
		canvas = new DanceCanvas(this);
		// The thread is started before the canvas becomes current, so it is already running when
		// the canvas is first shown.
		canvas.startThread();
		Display.getDisplay(this).setCurrent(canvas);
	}

	/**
	 * Nada a fazer ao iniciar; a Canvas já foi exibida no construtor.
	 */
	public void startApp() {
	}

	/**
	 * Nada a fazer ao pausar.
	 */
	public void pauseApp() {
	}

	/**
	 * Interrompe a thread da Canvas, remove a tela atual, libera a referência
	 * para a Canvas e encerra o MIDlet.
	 */
	public void shutdown() {
		canvas.stopThread();
		Display.getDisplay(this).setCurrent(null);
		// After this, a second shutdown call would throw NullPointerException at stopThread.
		canvas = null;
		destroyApp(true);
	}

	/**
	 * Avisa o ambiente de execução de que esta aplicação foi encerrada.
	 *
	 * @param unconditional ignorado por esta aplicação.
	 */
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
