package op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import host.Max;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Drives op.recognize through the console host and reads the lines that it prints. */
class Session
{
	static final String DATA = "src/test/resources/";
	private static final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

	static {
		PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			private final StringBuilder line = new StringBuilder();

			public synchronized void write(int b) {
				console.write(b);
				if (b == '\n') {
					lines.add(line.toString().trim());
					line.setLength(0);
				} else {
					line.append((char) b);
				}
			}
		}, true));
	}

	final Object object;

	/** Creates the object as [mxj op.recognize ARGS] would. */
	Session(String... args) throws Exception {
		lines.clear();
		String[] words = new String[args.length + 1];
		words[0] = "op.recognize";
		System.arraycopy(args, 0, words, 1, args.length);
		object = Max.create(words);
	}

	void send(String... messages) {
		for (String message : messages) {
			Max.send(object, message);
		}
	}

	/** Waits for a line that starts with the prefix; returns the lines read until then. */
	List<String> until(String prefix) throws InterruptedException {
		List<String> seen = new ArrayList<String>();
		for (String line; (line = lines.poll(120, TimeUnit.SECONDS)) != null; ) {
			seen.add(line);
			if (line.startsWith(prefix)) {
				return seen;
			}
		}
		fail("no line starting with " + prefix + " after " + seen);
		return seen;
	}

	/** Sends the message, then waits until allocation is done and returns what was printed. */
	List<String> allocate(String message) throws InterruptedException {
		send(message);
		return until("outlet 3: bang");
	}

	/** Bangs and returns what outlets 0 and 1 send between the lock and the unlock. */
	List<String> bang() throws InterruptedException {
		lines.clear();
		send("bang");
		List<String> seen = until("outlet 2: 1");
		assertEquals("outlet 2: 0", seen.get(0));
		return seen.subList(1, seen.size() - 1);
	}
}
