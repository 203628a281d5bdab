/*
 * Tests op.recognize end to end through Session, which creates the object as the console host
 * would, sends it messages and collects each line printed to standard output. Each test first
 * reads a WAV file into the named buffer with a host message. It then loads a grammar or n-gram
 * model through allocate, which waits for outlet 3's bang. Finally it calls bang, which returns
 * only the lines printed between outlet 2's 0 and 1. The assertions compare exact printed lines,
 * so any change to output wording or order shows up here.
 */
package op;

import static java.util.Arrays.asList;
import static op.Session.DATA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Max;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class RecognizeTest
{
	/**
	 * Outlet 0 sends each word with its index, counted from 0 when fillers are off.
	 */
	private static final List<String> HELLO_WORLD = asList("outlet 0: 0 hello", "outlet 0: 1 world");
	private static final List<String> GOODBYE_WORLD = asList("outlet 0: 0 goodbye", "outlet 0: 1 world");

	/** Creates an object on "mybuf" and fills that buffer with the file. */
	private static Session session(String wav, String... options) throws Exception {
		// The buffer name becomes the first creation argument and the options follow it, so
		// options {"getdates", "1"} become {"mybuf", "getdates", "1"}.
		String[] args = new String[options.length + 1];
		args[0] = "mybuf";
		System.arraycopy(options, 0, args, 1, options.length);
		Session session = new Session(args);
		// The leading ";" makes the host fill the buffer itself rather than pass the message to
		// the object.
		session.send("; mybuf read " + DATA + wav);
		return session;
	}

	/** The number that ends the line, which must be a confidence between 0 and 1. */
	private static void assertConfidence(String line) {
		// Parses the text after the last space; a line that has no space is parsed whole.
		double confidence = Double.parseDouble(line.substring(line.lastIndexOf(' ') + 1));
		assertTrue(line, confidence >= 0 && confidence <= 1);
	}

	@Test
	public void grammarRecognizesTheWordsOfTheBuffer() throws Exception {
		Session s = session("hello.wav");
		s.allocate("load " + DATA + "cmds.gram");
		assertEquals(HELLO_WORLD, s.bang());
		// Both bangs are sent at once, so the two lock/unlock groups are read with two until calls
		// instead of bang(), which would clear the queue and take only one group.
		s.send("bang", "bang");
		List<String> both = s.until("outlet 2: 1");
		both.addAll(s.until("outlet 2: 1"));
		assertEquals(asList("outlet 2: 0", HELLO_WORLD.get(0), HELLO_WORLD.get(1), "outlet 2: 1",
				"outlet 2: 0", HELLO_WORLD.get(0), HELLO_WORLD.get(1), "outlet 2: 1"), both);
	}

	@Test
	public void ngramRecognizesTheWordsOfTheBuffer() throws Exception {
		Session s = session("hello.wav");
		s.allocate("load " + DATA + "words.lm");
		assertEquals(HELLO_WORLD, s.bang());
	}

	@Test
	public void creationArgumentsSetTheOptions() throws Exception {
		Session s = session("hello.wav", "getdates", "1", "getconfidence", "1");
		s.send("getversion");
		// Reaching the version line before loading drops it, so it cannot appear in bang's result.
		s.until("based on Sphinx4 1.0 beta6");
		s.allocate("load " + DATA + "cmds.gram");
		List<String> sent = s.bang();
		assertEquals("outlet 0: 0 hello", sent.get(0));
		assertTrue(sent.get(1), sent.get(1).matches("outlet 1: 0 \\d+\\.0 \\d+\\.0 \\S+"));
		// An object created without a buffer name reports wrong arguments.
		new Session().until("error: op.recognize-> wrong arguments");
	}

	@Test
	public void fileThenEnableAllocatesAndEnableZeroReleases() throws Exception {
		Session s = session("hello.wav");
		s.send("file " + DATA + "cmds.gram", "bang");
		// Outlet 4 banging only acknowledges the file; nothing is allocated, so the next bang
		// fails.
		s.until("outlet 4: bang");
		s.until("error: op.recognize-> file not loaded or not enabled or not ready yet");
		s.allocate("enable 1");
		assertEquals(HELLO_WORLD, s.bang());
		s.send("enable 0");
		// Gives the release time to finish before the next bang.
		Thread.sleep(2000);
		s.send("bang");
		s.until("error: op.recognize-> file not loaded or not enabled or not ready yet");
	}

	@Test
	public void setReadsAnotherBuffer() throws Exception {
		Session s = session("silence.wav");
		// mybuf holds silence, so the expected words can only come from the buffer named by "set".
		s.send("; other read " + DATA + "hello.wav", "set other");
		s.allocate("load " + DATA + "cmds.gram");
		assertEquals(HELLO_WORLD, s.bang());
	}

	@Test
	public void timesInMillisecondsOrScaledBySampleRate() throws Exception {
		Session s = session("hello.wav", "getdates", "1", "getfillers", "1");
		s.allocate("load " + DATA + "cmds.gram");
		List<String> ms = s.bang();
		// Fillers give four words (sil, hello, world, sil), and each word line is followed by a
		// dates line, so the dates lines sit at odd positions 2i+1.
		assertEquals(8, ms.size());
		s.send("setdatesformat 1");
		List<String> scaled = s.bang();
		float last = 0;
		for (int i = 0; i < 4; i++) {
			String[] times = ms.get(2 * i + 1).split(" ");
			String[] samples = scaled.get(2 * i + 1).split(" ");
			// The fields of a dates line are the outlet, its number, the word index, then the
			// start and end times.
			assertEquals("" + i, times[2]);
			for (int k = 3; k < 5; k++) {
				float time = Float.parseFloat(times[k]);
				// Times never decrease across all four words and never exceed 1756 ms.
				assertTrue(ms.toString(), last <= time && time <= 1756);
				// Format 1 turns milliseconds into samples at 44.1 per millisecond, so 100 ms
				// gives 4410 samples, within a tolerance of 45.
				assertEquals(time * 44.1f, Float.parseFloat(samples[k]), 45);
				last = time;
			}
		}
		s.send("setdatesformat 0");
		assertEquals(ms, s.bang());
	}

	@Test
	public void fillersAddTheSilences() throws Exception {
		Session s = session("hello.wav", "getfillers", "1");
		s.allocate("load " + DATA + "cmds.gram");
		assertEquals(asList("outlet 0: 0 sil", "outlet 0: 1 hello", "outlet 0: 2 world", "outlet 0: 3 sil"), s.bang());
	}

	@Test
	public void configIsUsedByTheNextLoadUntilDefault() throws Exception {
		Path bundled = Paths.get("src/main/resources/edu/cmu/sphinx/grammar_config.xml");
		Path copy = Paths.get("target/swapped_config.xml");
		// The copied configuration points its dictionary at swapped.dict; the result is then
		// "goodbye", so the config applies to the load that follows it.
		Files.write(copy, new String(Files.readAllBytes(bundled), "UTF-8")
				.replace("resource:/edu/cmu/sphinx/models/en-us/cmudict-en-us.dict", DATA + "swapped.dict")
				.getBytes("UTF-8"));
		Session s = session("hello.wav");
		s.send("config " + copy);
		s.allocate("load " + DATA + "cmds.gram");
		assertEquals(GOODBYE_WORLD, s.bang());
		s.send("config default");
		s.allocate("load " + DATA + "cmds.gram");
		assertEquals(HELLO_WORLD, s.bang());
	}

	@Test
	public void dictionariesAreUsedByTheNextAllocationUntilDefault() throws Exception {
		Session s = session("hello.wav");
		s.allocate("load " + DATA + "cmds.gram");
		// These dictionaries are set after loading, so they take effect only at the next
		// allocation, here "enable 1".
		s.send("setdict " + DATA + "swapped.dict", "setfillerdict " + DATA + "fillers.dict");
		s.allocate("enable 1");
		assertEquals(GOODBYE_WORLD, s.bang());
		s.send("setdict default", "setfillerdict default");
		s.allocate("enable 1");
		assertEquals(HELLO_WORLD, s.bang());
	}

	@Test
	public void bufferRecordedAtAnotherSampleRate() throws Exception {
		Session s = session("goodbye16.wav");
		// The sample rate is set before loading so that the allocation uses it.
		s.send("setsamplerate 16000");
		s.allocate("load " + DATA + "cmds.gram");
		assertEquals(asList("outlet 0: 0 goodbye", "outlet 0: 1 window"), s.bang());
	}

	@Test
	public void acousticModelChangeIsReportedOnce() throws Exception {
		Session s = session("hello.wav");
		s.send("setacousticmodel " + DATA);
		// The acoustic model change is reported at the first allocation only; the second
		// allocation prints no error.
		assertTrue(s.allocate("load " + DATA + "cmds.gram").contains("error: op.recognize-> acoustic model change not ready yet"));
		assertFalse(s.allocate("enable 1").toString().contains("error"));
	}

	@Test
	public void dialogsAskForAPathAndCancellingChangesNothing() throws Exception {
		// Six empty lines cancel the six dialogs opened below, and the seventh line answers the
		// later bare "load".
		Max.input = new BufferedReader(new StringReader("\n\n\n\n\n\n" + DATA + "cmds.gram\n"));
		Session s = session("hello.wav");
		s.send("file", "load", "config", "setdict", "setfillerdict", "setacousticmodel", "bang");
		List<String> seen = s.until("error: op.recognize-> file not loaded or not enabled or not ready yet");
		assertTrue(seen.toString(), seen.containsAll(asList("Choose a *.gram or *.lm file", "Choose a XML config file",
				"Choose dictionary file", "Choose filler dictionary file", "Choose acoustic model FOLDER")));
		// A cancelled file dialog leaves the file unchanged, so there is no acknowledgement.
		assertFalse(seen.contains("outlet 4: bang"));
		assertFalse(s.allocate("load").toString().contains("error"));
		assertEquals(HELLO_WORLD, s.bang());
	}

	@Test
	public void errorsBeforeLoadForAWrongFileTypeAndForSilence() throws Exception {
		Session s = session("silence.wav");
		s.send("bang");
		s.until("error: op.recognize-> file not loaded or not enabled or not ready yet");
		s.allocate("load " + DATA + "cmds.gram");
		// A recognized silence comes out as NaW on outlet 0.
		assertEquals(asList("outlet 0: NaW"), s.bang());
		// The dictionary file is rejected by its type, and the previous grammar stays loaded for
		// "enable 1".
		s.send("file " + DATA + "fillers.dict", "; mybuf read " + DATA + "hello.wav");
		s.until("error: op.recognize-> wrong file type or extension");
		s.allocate("enable 1");
		assertEquals(HELLO_WORLD, s.bang());
	}

	@Test
	public void confidenceOfEachWordForGrammarAndNgramResults() throws Exception {
		for (String model : asList("cmds.gram", "words.lm")) {
			Session s = session("hello.wav", "getconfidence", "1");
			s.allocate("load " + DATA + model);
			List<String> words = s.bang();
			assertEquals(2, words.size());
			for (String line : words) {
				assertConfidence(line);
			}
			s.send("getdates 1", "getfillers 1");
			List<String> timed = s.bang();
			for (int i = 0; i < timed.size(); i += 2) {
				// Even positions hold outlet 0 lines whose index is i / 2; for example i = 4
				// expects "outlet 0: 2 ".
				assertTrue(timed.toString(), timed.get(i).startsWith("outlet 0: " + i / 2 + " "));
				assertConfidence(timed.get(i + 1));
			}
		}
	}

	@Test
	public void phonemesOfEachWordWithChainedTimes() throws Exception {
		for (String model : asList("cmds.gram", "words.lm")) {
			Session s = session("hello.wav", "getphonemes", "1");
			s.allocate("load " + DATA + model);
			// Outlet 1 sends each word's phonemes just before outlet 0 sends the word.
			assertEquals(asList("outlet 1: 1 hello  HH AH L OW", "outlet 0: 1 hello",
					"outlet 1: 2 world  W ER L D", "outlet 0: 2 world"), s.bang());
			s.send("getdates 1", "getfillers 1");
			int end = 0;
			List<String> ms = s.bang();
			for (String line : ms) {
				String[] fields = line.split(" +");
				// From field 5 on, phoneme data come in triples whose first two numbers are a
				// start and an end. Each start must equal the previous end, beginning at 0. Each
				// end must be strictly greater, and the assignment inside the comparison carries
				// it forward.
				for (int k = 5; line.startsWith("outlet 1: ") && k < fields.length; k += 3) {
					assertEquals(line, end, Integer.parseInt(fields[k]));
					assertTrue(line, end < (end = Integer.parseInt(fields[k + 1])));
				}
			}
			assertTrue("" + end, end > 1000 && end <= 1756);
			s.send("setdatesformat 1");
			List<String> scaled = s.bang();
			for (int i = 0; i < ms.size(); i++) {
				String[] times = ms.get(i).split(" +"), samples = scaled.get(i).split(" +");
				for (int k = 5; k < times.length; k++) {
					// Numeric fields are scaled by integer arithmetic, 441 / 10, so 100 ms becomes
					// 4410 samples. Phoneme names must pass through unchanged.
					assertEquals(times[k].matches("\\d+") ? "" + Integer.parseInt(times[k]) * 441 / 10 : times[k], samples[k]);
				}
			}
			s.send("setdatesformat 0");
			s.send("getdates 0", "getconfidence 1");
			for (String line : s.bang()) {
				// Only outlet 1 lines are checked; other lines are replaced by "0", which parses
				// as a valid confidence.
				assertConfidence(line.startsWith("outlet 1: ") ? line : "0");
			}
		}
	}
}
