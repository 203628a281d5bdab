// Console host standing in for Max's mxj object: creates the object named by the first argument
// through its Atom[] constructor, then delivers each line of standard input as a message.
// "; NAME read FILE" reads a WAV file into the buffer NAME, as [buffer~ NAME] would.
package host;

import com.cycling74.max.Atom;
import com.cycling74.max.MaxObject;
import com.cycling74.msp.MSPBuffer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class Max
{
	/** Messages, and the answers to dialogs, come from here. */
	public static BufferedReader input = new BufferedReader(new InputStreamReader(System.in));

	public static void main(String[] args) throws Exception {
		Object object = create(args);
		String line;
		while ((line = input.readLine()) != null) {
			send(object, line);
		}
	}

	/** Creates the class named by the first word with the other words as its arguments. */
	public static Object create(String... words) throws Exception {
		Constructor<?> constructor = Class.forName(words[0]).getDeclaredConstructor(Atom[].class);
		constructor.setAccessible(true);
		return constructor.newInstance((Object) atoms(Arrays.copyOfRange(words, 1, words.length)));
	}

	/** Delivers one message line to the object; errors are printed and the host goes on. */
	public static void send(Object object, String line) {
		String[] words = line.trim().split("\\s+");
		try {
			if (words[0].equals(";")) {
				if (words.length == 4 && words[2].equals("read")) {
					MSPBuffer.poke(words[1], readWav(new File(words[3])));
				} else {
					MaxObject.error("host: unknown buffer message " + line);
				}
			} else if (!words[0].isEmpty()) {
				String[] rest = Arrays.copyOfRange(words, 1, words.length);
				for (Method method : object.getClass().getMethods()) {
					if (method.getName().equals(words[0]) && method.getParameterCount() <= 1) {
						method.invoke(object, arguments(method, rest));
						return;
					}
				}
				MaxObject.error("host: " + object.getClass().getName() + " does not understand " + words[0]);
			}
		} catch (InvocationTargetException e) {
			MaxObject.error(words[0] + ": " + e.getCause());
		} catch (Exception e) {
			MaxObject.error(words[0] + ": " + e);
		}
	}

	private static Object[] arguments(Method method, String[] rest) {
		if (method.getParameterCount() == 0) {
			return new Object[0];
		}
		Class<?> type = method.getParameterTypes()[0];
		String first = rest.length > 0 ? rest[0] : "0";
		if (type == Atom[].class) {
			return new Object[] {atoms(rest)};
		} else if (type == int.class) {
			return new Object[] {(int) Float.parseFloat(first)};
		} else if (type == boolean.class) {
			return new Object[] {Float.parseFloat(first) != 0};
		}
		return new Object[] {String.join(" ", rest)};
	}

	private static Atom[] atoms(String[] words) {
		Atom[] atoms = new Atom[words.length];
		for (int i = 0; i < words.length; i++) {
			atoms[i] = Atom.newAtom(words[i]);
		}
		return atoms;
	}

	/** The file's samples as 16-bit PCM scaled to -1..1, one array per channel. */
	private static float[][] readWav(File file) throws Exception {
		AudioInputStream in = AudioSystem.getAudioInputStream(file);
		AudioFormat format = in.getFormat();
		AudioFormat pcm = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
		ByteBuffer bytes = ByteBuffer.wrap(readAll(AudioSystem.getAudioInputStream(pcm, in)));
		bytes.order(ByteOrder.LITTLE_ENDIAN);
		float[][] channels = new float[pcm.getChannels()][bytes.remaining() / pcm.getFrameSize()];
		for (int frame = 0; frame < channels[0].length; frame++) {
			for (float[] channel : channels) {
				channel[frame] = bytes.getShort() / 32768.0f;
			}
		}
		return channels;
	}

	private static byte[] readAll(AudioInputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0; ) {
			out.write(chunk, 0, n);
		}
		return out.toByteArray();
	}
}
