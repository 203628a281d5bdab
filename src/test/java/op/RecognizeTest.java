package op;

import static java.util.Arrays.asList;
import static op.Session.DATA;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecognizeTest
{
	/** Creates an object on "mybuf" and fills that buffer with the file. */
	private static Session session(String wav, String... options) throws Exception {
		String[] args = new String[options.length + 1];
		args[0] = "mybuf";
		System.arraycopy(options, 0, args, 1, options.length);
		Session session = new Session(args);
		session.send("; mybuf read " + DATA + wav);
		return session;
	}

	@Test
	public void grammarRecognizesTheWordsOfTheBuffer() throws Exception {
		Session s = session("hello.wav");
		s.allocate("load " + DATA + "cmds.gram");
		assertEquals(asList("outlet 0: 0 hello", "outlet 0: 1 world"), s.bang());
	}
}
