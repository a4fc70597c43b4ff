// Stands in for the browser and its Java plug-in: loads and starts the applet, then calls its public methods, one line of standard input a call.
import java.applet.Applet;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class AppletHost {

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "false");
		Applet applet = (Applet) Class.forName(args[0]).newInstance();
		applet.init();
		applet.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] words = line.trim().split("\\s+");
			try {
				Method method = find(applet, words[0]);
				String[] arguments = new String[method.getParameterTypes().length];
				Arrays.fill(arguments, "");
				System.arraycopy(words, 1, arguments, 0, Math.min(words.length - 1, arguments.length));
				System.out.println(method.invoke(applet, (Object[]) arguments));
			} catch (InvocationTargetException ex) {
				System.out.println("error: " + ex.getCause());
			} catch (NoSuchMethodException ex) {
				System.out.println("error: " + ex);
			}
		}
		applet.stop();
		applet.destroy();
	}

	private static Method find(Applet applet, String name) throws NoSuchMethodException {
		for (Method method : applet.getClass().getMethods()) {
			if (method.getName().equals(name)) {
				return method;
			}
		}
		throw new NoSuchMethodException(name);
	}
}
