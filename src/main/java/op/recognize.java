/*
 * Transcribes the audio held in a named MSP buffer into words or phonemes with a CMU Sphinx-4
 * recognizer, optionally with timings and confidence values. Setup messages (config, file, the
 * dictionary setters, setsamplerate) only update fields, and most of them release the current
 * recognizer. The new setup takes effect when enable or load builds a ConfigurationManager from
 * configurl and allocates. bang turns the buffer into 16-bit PCM, runs one recognition and sends
 * indexed results. enable, load and bang work on new threads that lock the object, so only one of
 * them runs at a time, and bang runs only while enabledloaded and fileloaded are both true.
 */
package op;

import com.cycling74.max.Atom;
import com.cycling74.max.MaxObject;
import com.cycling74.max.MaxSystem;
import com.cycling74.msp.AudioFileBuffer;
import com.cycling74.msp.MSPBuffer;

import edu.cmu.sphinx.decoder.search.Token;
import edu.cmu.sphinx.frontend.util.StreamDataSource;
import edu.cmu.sphinx.linguist.HMMSearchState;
import edu.cmu.sphinx.linguist.dictionary.Word;
import edu.cmu.sphinx.recognizer.Recognizer;
import edu.cmu.sphinx.result.ConfidenceScorer;
import edu.cmu.sphinx.result.Result;
import edu.cmu.sphinx.result.WordResult;
import edu.cmu.sphinx.tools.audio.AudioData;
import edu.cmu.sphinx.tools.audio.AudioDataInputStream;
import edu.cmu.sphinx.util.LogMath;
import edu.cmu.sphinx.util.props.ConfigurationManager;
import edu.cmu.sphinx.util.props.ConfigurationManagerUtils;
import edu.cmu.sphinx.util.props.PropertyException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Fields are written both by Max message handlers and by the worker threads, and only the worker
 * threads take the object's lock.
 */
public class recognize extends MaxObject
{

	/**
	 * Cmu Sphinx 4 Objects
	 */
	StreamDataSource reader = null;
	/**
	 * Stays null until the first enable or load, so any release attempted before that throws and
	 * is absorbed by the surrounding catch.
	 */
	Recognizer recognizer = null;
	/**
	 * Rebuilt on every bang from that bang's PCM copy of the buffer.
	 */
	AudioDataInputStream ais = null;
	/**
	 * Kept after allocation so that bang can look up the confidenceScorer from the same
	 * configuration that built recognizer.
	 */
	ConfigurationManager cm = null;

	/**
	 * To change the behavior of the object
	 */
	String bufname = null;
	/**
	 * Either "gram", "ngrams" or "free", which selects the properties set at allocation; it starts
	 * as the first creation argument and file or load replace it according to the file extension.
	 */
	String technique = null;
	URL config = null;
	/**
	 * The URL the ConfigurationManager is built from; it stays null until config, file or load
	 * sets it.
	 */
	URL configurl = null;
	/**
	 * With name and path together, "/x/cmds.gram" is stored as path "/x", name "cmds" and
	 * extension "gram".
	 */
	String name = null;
	String extension = null;
	String path = null;
	/**
	 * Tags which bundled configuration configurl points to; config never changes it.
	 */
	String bundledconfig = "grammar_config.xml";
	/**
	 * When true, filler words (spellings starting with '<' or '+') are sent and given confidence
	 * values.
	 */
	boolean filler = false;
	/**
	 * When true, start and end times are sent on outlet 1.
	 */
	boolean dates = false;
	/**
	 * True selects word output, false selects phoneme output.
	 */
	boolean words = true;
	boolean confidence = false;
	/**
	 * Used as the rate of the AudioData built by bang and for converting times into sample counts.
	 */
	int samplerate = 44100;
	/**
	 * Set only by setsamplerate; only then is the configuration's sampleRate property overridden
	 * at allocation.
	 */
	boolean srate = false;
	/**
	 * True sends times in milliseconds, false sends them in samples.
	 */
	boolean millisec = true;

	/**
	 * Each flag tells whether the path in the matching string field below is applied at the next
	 * allocation.
	 */
	boolean fillerdicttest = false;
	boolean dictionarydicttest = false;
	boolean acousticmodeltest = false;

	String acousticmodel = null;
	String fillerdict = null;
	String dictionarydict = null;

	/**
	 * Set once a .gram or .lm file has been accepted and never cleared.
	 */
	boolean fileloaded = false;
	/**
	 * True only after a successful allocate; every release attempt clears it.
	 */
	boolean enabledloaded = false;
	/**
	 * Set after each successful allocation and cleared when a release throws.
	 */
	boolean enabledloadedfirsttime = false;

	public AudioFileBuffer afb = null;

	// ---------------------------------------------------------------------------------------------------
	//												METHODS
	// ---------------------------------------------------------------------------------------------------

	recognize(Atom args[]) { 
		// One inlet and five outlets: 0 gets indexed words, 1 gets times, phonemes and
		// confidences, 2 gets 0 before and 1 after a recognition reads the buffer, 3 gets a bang
		// after allocation, and 4 gets a bang after a setup change.
		declareIO(1,5);
		createInfoOutlet(false);

		post("op.recognize based on CMU SphinX4 _Alex Sample _2006 - rev 2013");

		// The first argument serves as both the technique and the buffer name; file or load later
		// replace the technique.
		if (args.length != 0) {

			technique = args[0].toString();
			bufname = args[0].toString();

			// Options follow in key/value pairs from index 1, so "buf getwords 1 getconfidence 1"
			// reads keys at indexes 1 and 3 and values at indexes 2 and 4.
			for (int u=0;u<(args.length)/2;u++){
				
				if (args[(2*u)+1].toString().equals("getphonemes")){
					// Only a value equal to 1 counts as on: "1" turns the option on, while "0" or
					// "2" turn it off.
					if(((Float.valueOf(args[(2*u)+2].toString()).floatValue())==1.0)){
						words = false;
					}else{
						words = true;
					}
				}else if (args[(2*u)+1].toString().equals("getfillers")){
					if(((Float.valueOf(args[(2*u)+2].toString()).floatValue())==1.0)){
						filler = true;
					}else{
						filler = false;
					}
				}else if (args[(2*u)+1].toString().equals("getdates")){
					if(((Float.valueOf(args[(2*u)+2].toString()).floatValue())==1.0)){
						dates = true;
					}else{
						dates = false;
					}
				}else if (args[(2*u)+1].toString().equals("getwords")){
					if(((Float.valueOf(args[(2*u)+2].toString()).floatValue())==1.0)){
						words = true;
					}else{
						words = false;
					}
				}else if (args[(2*u)+1].toString().equals("getconfidence")){
					if(((Float.valueOf(args[(2*u)+2].toString()).floatValue())==1.0)){
						confidence = true;
					}else{
						confidence = false;
					}
				}
			}
		} else {
			// With no arguments, bufname and technique stay null until set and file or load give
			// them values.
			error("op.recognize-> wrong arguments");
		}
	}

	/**
	 * Posts fixed text to the Max console and ignores its argument.
	 */
	public void getversion(String whatever){
		post("op.recognize _Alex Sample");
		post("op.recognize _11/12/2013");
		post("SphinX4Max _11/12/2013");
		post("based on Sphinx4 1.0 beta6");
	}

	/**
	 * Only the buffer changes; bang reads bufname each time, so the next bang uses the new buffer
	 * without reallocating.
	 */
	public void set(String bufferName){
		bufname = bufferName;
	}

	/**
	 * The new rate is used for AudioData from the next bang, but the sampleRate property only
	 * changes at the next allocation by enable or load.
	 */
	public void setsamplerate(int arg){
		samplerate = arg;
		srate = true;
	}

	/**
	 * An argument of 1 switches times to samples; any other value switches them back to
	 * milliseconds.
	 */
	public void setdatesformat (int arg){
		if(arg==1){
			millisec = false;
		}else{
			millisec = true;
		}

	}

	/**
	 * Any arguments are joined into one name and found through the Max search path, and no
	 * arguments opens a dialog; cancelling leaves everything unchanged. "default" only clears the
	 * flag and returns without a release, so the running recognizer keeps the custom file until
	 * the next allocation.
	 */
	public void setfillerdict(Atom[] args) throws IOException, PropertyException, InstantiationException {
		File filefiller = null;
		if(args.length>0){
			if(args[0].toString().equals("default")){
				fillerdicttest = false;
				return;
			}else{
				// Joining the atoms keeps a path that arrives split at spaces in one piece.
				filefiller = new File(MaxSystem.maxPathToNativePath(MaxSystem.locateFile(Atom.toOneString(args))));
			}
		}else{
			String fil = MaxSystem.openDialog("Choose filler dictionary file");
			if(fil == null) {
				return;
			}else{
				filefiller = new File(MaxSystem.maxPathToNativePath(MaxSystem.locateFile(fil)));
			}
		}

		fillerdict = filefiller.toString();
		fillerdicttest = true;

		// The release clears enabledloaded, even when there is no recognizer to release, so bang
		// refuses to run until enable or load allocates again with the new setting.
		enabledloaded = false;
		try
		{
			// Failures, including the null recognizer before the first allocation, are caught
			// here, and this handler posts no message.
			recognizer.deallocate();
			enabledloaded = false;
		}
		catch (Exception exc)
		{
			enabledloadedfirsttime = false;
			if(enabledloadedfirsttime!=false){
				error("op.recognize-> error deallocating previous connection " + exc);
			}
		}
		// Tells the patch that the setup changed and enable must be sent again.
		outlet(4,"bang");
	}

	/**
	 * Works like setfillerdict but for the main dictionary, which is applied as the dictionaryPath
	 * property.
	 */
	public void setdict (Atom[] args) throws IOException, PropertyException, InstantiationException {
		File filedict = null;

		if(args.length>0){
			if(args[0].toString().equals("default")){
				dictionarydicttest = false;
				return;
			}else{
				filedict = new File(MaxSystem.maxPathToNativePath(MaxSystem.locateFile(Atom.toOneString(args))));
			}
		}else{
			String dic = MaxSystem.openDialog("Choose dictionary file");
			if(dic == null) {
				return;
			}else{
				filedict = new File(MaxSystem.maxPathToNativePath(MaxSystem.locateFile(dic)));
			}
		}

		dictionarydict = filedict.toString();
		dictionarydicttest = true;
		enabledloaded = false;
		try
		{
			recognizer.deallocate();
			enabledloaded = false;
		}
		catch (Exception exc)
		{
			enabledloadedfirsttime = false;
			if(enabledloadedfirsttime!=false){
				error("op.recognize-> error deallocating previous connection " + exc);
			}
		}
		outlet(4,"bang");
	}

	/**
	 * The folder path is stored, but the next allocation only posts an error and clears
	 * acousticmodeltest, so the path is not passed to the recognizer.
	 */
	public void setacousticmodel(Atom[] args) throws IOException, PropertyException, InstantiationException {
		File fileacousticmodel = null;

		if(args.length>0){
			if(args[0].toString().equals("default")){
				acousticmodeltest = false;
				return;
			}else{
				fileacousticmodel = new File(MaxSystem.maxPathToNativePath(MaxSystem.locateFile(Atom.toOneString(args))));
			}
		}else{
			String acous = MaxSystem.openDialog("Choose acoustic model FOLDER");
			if(acous == null) {
				return;
			}else{
				fileacousticmodel = new File(MaxSystem.maxPathToNativePath(MaxSystem.locateFile(acous)));
			}
		}

		acousticmodel = fileacousticmodel.toString();
		acousticmodeltest = true;
		enabledloaded = false;
		try
		{
			recognizer.deallocate();
			enabledloaded = false;
		}
		catch (Exception exc)
		{
			enabledloadedfirsttime = false;
			if(enabledloadedfirsttime!=false){
				error("op.recognize-> error deallocating previous connection " + exc);
			}
		}
		outlet(4,"bang");
	}

	/**
	 * These flag setters take effect at the next bang and need no reallocation.
	 */
	public void getdates(boolean arg) {
		dates = arg;
	}

	public void getfillers(boolean arg) {
		filler = arg;
	}

	public void getwords(boolean arg) {
		words = arg;
	}

	/**
	 * getwords and getphonemes write the same field, so the last of the two messages wins.
	 */
	public void getphonemes(boolean arg) {
		words = !arg;
	}

	public void getconfidence(boolean arg) {
		confidence = arg;
	}

	/**
	 * True releases the recognizer, then rebuilds and allocates it from the current fields; false
	 * only releases it. The work waits on the object lock, so it starts only after a running bang
	 * has finished.
	 */
	public void enable(boolean arg)
	{
		new Thread() {

			public void run()
			{
				synchronized (recognize.this) {
				if (arg)
				{
					// Releases the old recognizer before a new ConfigurationManager replaces cm
					// and recognizer.
					enabledloaded = false;
					try
					{
						recognizer.deallocate();
						enabledloaded = false;
					}
					catch (Exception exc)
					{
						enabledloadedfirsttime = false;
						if(enabledloadedfirsttime!=false){
							error("op.recognize-> error deallocating previous connection " + exc);
						}
					}
					// Both techniques build from configurl, which file, load or config has chosen.
					// The technique decides which properties are overridden below.
					try
					{
						if (technique.equals("gram"))
						{
							cm = new ConfigurationManager(configurl);
						}
						else if (technique.equals("ngrams"))
						{
							cm = new ConfigurationManager(configurl);
						}
						else if (technique.equals("free")) 
						{
							error("op.recognize-> free technique not ready yet");
						}
						else
						{
							error("op.recognize-> technique not defined properly");
							return;
						}

						recognizer = (Recognizer) cm.lookup("recognizer");
						if (technique.equals("gram"))
						{

							cm.lookup("jsgfGrammar");

							// With "/x/cmds.gram" loaded, grammarLocation becomes "/x" and
							// grammarName becomes "cmds".
							ConfigurationManagerUtils.setProperty(cm,"grammarLocation", path);    
							ConfigurationManagerUtils.setProperty(cm,"grammarName", name);
							reader = (StreamDataSource) cm.lookup("streamDataSource");
						}
						else if (technique.equals("ngrams")) 
						{
							cm.lookup("trigramModel");
							// The stripped extension is added back, so path "/x" and name "model"
							// give "/x/model.lm".
							ConfigurationManagerUtils.setProperty(
									cm,"trigramModel->location",path + "/" + name + ".lm");
							reader = (StreamDataSource) cm.lookup("streamDataSource");
						}

						// Without setsamplerate, the rate written in the configuration stays in
						// force.
						if(srate==true){
							cm.lookup("streamDataSource");
							ConfigurationManagerUtils.setProperty(cm,"sampleRate", ""+samplerate);
						}
						if(fillerdicttest==true){
							cm.lookup("dictionary");
							ConfigurationManagerUtils.setProperty(cm,"fillerPath", fillerdict);
						}if(dictionarydicttest==true){
							cm.lookup("dictionary");
							ConfigurationManagerUtils.setProperty(cm,"dictionaryPath", dictionarydict);
						}if(acousticmodeltest==true){
							error("op.recognize-> acoustic model change not ready yet");
							acousticmodeltest = false;
						}

						// Only after allocate succeeds do the flags allow bang, and outlet 3
						// reports the recognizer as ready.
						recognizer.allocate();
						enabledloaded = true;
						enabledloadedfirsttime = true;
						outlet(3,"bang");

					}
					catch (PropertyException e) {
						error("op.recognize-> error allocating " + e);
						return;
					}
				}
				else
				{                                                        
					try
					{
						// If the release throws, enabledloaded keeps its previous value.
						recognizer.deallocate();   
						enabledloaded = false;
					}
					catch (Exception e)
					{
						error("op.recognize-> error deallocating " + e);
						return;
					}
				}
				}
			}
		}.start();
	}

	/**
	 * "default" clears configurl, so the next file or load picks the bundled config that matches
	 * the file extension. This method leaves bundledconfig unchanged.
	 */
	public void config(Atom[] args) throws IOException, PropertyException, InstantiationException {
		File file = null; 

		if (args.length > 0) {

			// "default" still goes on to the release below, unlike "default" in the dictionary
			// setters.
			if ((args[0].toString()).equals("default")){
				configurl = null;
			}else{
				file = new File(MaxSystem.maxPathToNativePath(MaxSystem.locateFile(Atom.toOneString(args))));
				// The ConfigurationManager is built from a URL, so the native path is turned into
				// a file URL.
				configurl = file.toURI().toURL();
			}

		} else {
			String fil = MaxSystem.openDialog("Choose a XML config file");
			if(fil == null) {
				// Cancelling the dialog returns before the release, so the current recognizer
				// stays usable.
				return;
			}else{
				file = new File(MaxSystem.maxPathToNativePath(MaxSystem.locateFile(fil)));
				configurl = file.toURI().toURL();
			}
		}

		// Any config change releases the recognizer, so enable or load must follow before bang
		// works again.
		enabledloaded = false;
		try
		{
			recognizer.deallocate();
			enabledloaded = false;
		}
		catch (Exception exc)
		{
			enabledloadedfirsttime = false;
			if(enabledloadedfirsttime!=false){
				error("op.recognize-> error deallocating previous connection " + exc);
			}
		}
		outlet(4,"bang");
	}

	/**
	 * Picks the technique from the file extension, may switch configurl to a bundled
	 * configuration, and records path and name. It then releases the recognizer, so enable must
	 * follow. An unknown extension returns before the release and keeps the previous setup
	 * enabled.
	 */
	public void file(Atom[] args) throws IOException, PropertyException, InstantiationException {

		File file = null; 

		if (args.length > 0) {
			file = new File(MaxSystem.maxPathToNativePath(MaxSystem.locateFile(Atom.toOneString(args))));
		} else {
			String fil = MaxSystem.openDialog("Choose a *.gram or *.lm file");
			if(fil == null) {
				return;
			}else{
				file = new File(MaxSystem.maxPathToNativePath(MaxSystem.locateFile(fil)));
			}
		}

		// Splits at the last dot, so "cmds.gram" gives name "cmds" and extension "gram". A name
		// with no dot has no extension.
		int idx = file.getName().lastIndexOf(".");
		extension = idx < 0 ? "" : file.getName().substring(idx + 1);

		if(extension.equals("gram")){
			technique = "gram";
			// bundledconfig records which bundled config configurl holds, and it starts as the grammar
			// one. A config set by the user is kept for a .gram file but replaced for a .lm file.
			// After a .lm load, a later .gram file always switches back to the bundled grammar config.
			if(configurl == null || bundledconfig.equals("ngrams.config.xml")){
				/*if for some reasons, the grammar is loaded before or without a specific config
				 *loads a specific one for the grammar
				 */
				configurl = this.getClass().getResource("/edu/cmu/sphinx/grammar_config.xml");	    
				bundledconfig = "grammar_config.xml";
			}
		}else if(extension.equals("lm")){
			technique = "ngrams";
			if(configurl == null || bundledconfig.equals("grammar_config.xml")){
				/*if for some reasons, the grammar is loaded before or without a specific config
				 *loads a specific one for the grammar
				 */
				configurl = this.getClass().getResource("/edu/cmu/sphinx/ngrams_config.xml");	    
				// This string is compared only with the same literal in file and load, so it works
				// as a tag and not as a resource path.
				bundledconfig = "ngrams.config.xml";
			}
		}else{
			error("op.recognize-> wrong file type or extension");
			return;
		}

		path = file.getParent();
		// idx is at least 0 here, because a name without a dot gets an empty extension and is
		// rejected above.
		name = file.getName().substring(0, idx);

		enabledloaded = false;
		try
		{
			recognizer.deallocate();
			enabledloaded = false;
		}
		catch (Exception exc)
		{
			enabledloadedfirsttime = false;
			if(enabledloadedfirsttime!=false){
				error("op.recognize-> error deallocating previous connection " + exc);
			}
		}
		// Set after the release, so bang also needs enable before it will run.
		fileloaded = true;

		outlet(4,"bang");
	}

	/**
	 * Parses the file like file, but then builds and allocates in a worker thread right away, so
	 * no enable is needed. The thread replaces cm, recognizer and reader with newly built ones.
	 */
	public void load(Atom[] args) throws IOException, PropertyException, InstantiationException {

		File file = null; 


		if (args.length > 0) {
			file = new File(MaxSystem.maxPathToNativePath(MaxSystem.locateFile(Atom.toOneString(args))));
		} else {
			String fil = MaxSystem.openDialog("Choose a *.gram or *.lm file");
			if(fil == null) {
				return;
			}else{
				file = new File(MaxSystem.maxPathToNativePath(MaxSystem.locateFile(fil)));
			}
		}

		int idx = file.getName().lastIndexOf(".");
		extension = idx < 0 ? "" : file.getName().substring(idx + 1);

		if(extension.equals("gram")){
			technique = "gram";
			if(configurl == null || bundledconfig.equals("ngrams.config.xml")){
				/*if for some reasons, the grammar is loaded before or without a specific config
				 *loads a specific one for the grammar
				 */
				configurl = this.getClass().getResource("/edu/cmu/sphinx/grammar_config.xml");	    
				bundledconfig = "grammar_config.xml";
			}
		}else if(extension.equals("lm")){
			technique = "ngrams";
			if(configurl == null || bundledconfig.equals("grammar_config.xml")){
				/*if for some reasons, the grammar is loaded before or without a specific config
				 *loads a specific one for the grammar
				 */
				configurl = this.getClass().getResource("/edu/cmu/sphinx/ngrams_config.xml");	    
				bundledconfig = "ngrams.config.xml";
			}
		}else{
			error("op.recognize-> wrong file type or extension");
			return;
		}

		path = file.getParent();
		name = file.getName().substring(0, idx);

		fileloaded = true;

		// Outlet 4 fires before allocation starts, and outlet 3 fires later, once allocation
		// succeeds.
		outlet(4,"bang");

		new Thread() {

			public void run()
			{
				synchronized (recognize.this) {
				try
				{
					if (technique.equals("gram"))
					{
						cm = new ConfigurationManager(configurl);
					}
					else if (technique.equals("ngrams"))
					{
						cm = new ConfigurationManager(configurl);
					}
					else if (technique.equals("free")) 
					{
						error("op.recognize-> free technique not ready yet");
					}
					else
					{
						error("op.recognize-> technique not defined properly");
						return;
					}

					recognizer = (Recognizer) cm.lookup("recognizer");
					if (technique.equals("gram"))
					{

						cm.lookup("jsgfGrammar");

						ConfigurationManagerUtils.setProperty(cm,"grammarLocation", path);    
						ConfigurationManagerUtils.setProperty(cm,"grammarName", name);
						reader = (StreamDataSource) cm.lookup("streamDataSource");
					}
					else if (technique.equals("ngrams")) 
					{
						cm.lookup("trigramModel");
						ConfigurationManagerUtils.setProperty(
								cm,"trigramModel->location",path + "/" + name + ".lm");
						reader = (StreamDataSource) cm.lookup("streamDataSource");
					}

					if(srate==true){
						cm.lookup("streamDataSource");
						ConfigurationManagerUtils.setProperty(cm,"sampleRate", ""+samplerate);
					}
					if(fillerdicttest==true){
						cm.lookup("dictionary");
						ConfigurationManagerUtils.setProperty(cm,"fillerPath", fillerdict);
					}if(dictionarydicttest==true){
						cm.lookup("dictionary");
						ConfigurationManagerUtils.setProperty(cm,"dictionaryPath", dictionarydict);
					}if(acousticmodeltest==true){
						error("op.recognize-> acoustic model change not ready yet");
						acousticmodeltest = false;
					}

					// Loads the configured models; the flags set below are what let bang run.
					recognizer.allocate();
					enabledloaded = true;
					enabledloadedfirsttime = true;
					outlet(3,"bang");


				}
				catch (PropertyException e) {
					error("op.recognize-> error allocating " + e);
					return;
				}
				}
			}
		}.start();
	}

	/**
	 * Runs one recognition over the whole buffer on a worker thread. It sends "NaW" on outlet 0
	 * when nothing but silence or no word is found, otherwise indexed words or phonemes with
	 * optional times and confidences.
	 */
	public void bang() {

		new Thread() {

			public void run()
			{
				// One recognition, allocation or release runs at a time, as they share reader,
				// recognizer and cm.
				synchronized (recognize.this) {

				if(enabledloaded&&fileloaded){

					// The frame count and the samples read from channel 1 fix the length of the
					// PCM copy.
					int numsamples = (int) MSPBuffer.getFrames(bufname);
					float[] samples = MSPBuffer.peek(bufname,1);
					short[] pcm = new short[numsamples];
					StringTokenizer confidencyst = null;
					StringTokenizer st = null;
					StringTokenizer st2 = null;
					String unitpath = null;

					// The buffer is reported as locked before it is read; each exit path below
					// sends 1 on outlet 2 to unlock it.
					outlet(2,0); //outlet 0 to lock buffer#1

					for (int i = 0; i < numsamples; i++) {
						// Scales samples from the -1..1 float range to 16-bit PCM, so 0.5 becomes
						// 16384 and 1.0 is held at 32767.
						pcm[i] = (short) Math.min(32767.0f, 32768.0f * samples[i]);
					}

					AudioData audio = new AudioData(pcm, samplerate);
					ais = new AudioDataInputStream(audio);
					// The recognizer reads through reader, so setting this stream makes the next
					// recognize() decode this buffer's audio.
					reader.setInputStream(ais);

					Result result = null;

					try {
						// Any exception during recognition is reported as NaW.
						result = recognizer.recognize();
					} catch (Exception Ex) {
						outlet(0,"NaW");
						outlet(2,1); //outlet 1 to unlock buffer#1
						return;
					}

					// No result, or a result of only "<sil>", means nothing but silence was heard,
					// which is reported as NaW.
					if(result == null || "<sil>".equals(result.toString())) {//silence(default) when silence is detected
						outlet(0,"NaW");
						outlet(2,1); //outlet 1 to unlock buffer#1
						return;
					}else if(result.toString()==""){
						outlet(0,"NaW");
						outlet(2,1); //outlet 1 to unlock buffer#1
						return;
					}	  

					if(words == true){ //word outputs

						// Fillers appear in this string only when filler is true, so with filler
						// off they are never counted or sent.
						String bestresult = timedBestResult(result,filler);
						if(bestresult.length()==0){
							outlet(0,"NaW");
							outlet(2,1); //outlet 1 to unlock buffer#1
							return;
						}
						if(confidence){
							String confi = "";
							// Scores the result again with the current configuration's scorer and
							// uses the words of the best hypothesis.
							WordResult[] wordResults = ((ConfidenceScorer)cm.lookup("confidenceScorer")).score(result).getBestHypothesis().getWords();		        	    
							for(int i = 0; i < wordResults.length; i++)
							{
								WordResult word = wordResults[i];
								// Fillers are recognized by the first character of the spelling,
								// and they get a confidence only when filler is true, so
								// confidence values line up one to one with the words sent.
								char initial = (word.getWord().getSpelling().charAt(0));
								if(filler==false && initial != '<' && initial != '+'){
									confi = confi + " "+LogMath.getLogMath().logToLinear((float) word.getConfidence());		            
								}else if(filler==true){
									confi = confi + " "+LogMath.getLogMath().logToLinear((float) word.getConfidence());
								} //pas de confidence avec les silences
							}
							// The joined values begin with a space, which the tokenizer skips.
							confidencyst = new StringTokenizer(confi," ",false);
						}

						// The delimiters split "hello(0.12,0.56)" into "hello", "0.12" and "0.56",
						// and they strip '<', '>' and '+' from filler spellings, so "<sil>" is
						// sent as "sil"; two words give 6 tokens and nb = 2.
						st = new StringTokenizer(bestresult,"\\(), ><+",false);
						int nb = ((st.countTokens())/3);
						if(confidence&&dates==false){
							// The first word is sent with index 0 and the loop below sends the
							// rest; the confidence goes on outlet 0 only when times are off, and
							// otherwise it is sent after the times on outlet 1.
							outlet(0,0+" "+st.nextToken().toString()+" "+confidencyst.nextToken());
						}else{
							outlet(0,0+" "+st.nextToken().toString());
						}
						if(confidence==false&&dates==true){
							if(millisec == true){
								// Seconds are cut to whole units and sent as floats: 0.56 gives
								// "560.0" in milliseconds, or 0.56 × 44100 = "24696.0" in samples.
								outlet(1,0+" "+Float.toString((int)(Float.valueOf(st.nextToken().toString())*1000.0f)).toString() +" "+Float.toString((int)(Float.valueOf(st.nextToken().toString())*1000.0f)).toString());
							}else{
								outlet(1,0+" "+Float.toString((int)(Float.valueOf(st.nextToken().toString())*samplerate)).toString() +" "+Float.toString((int)(Float.valueOf(st.nextToken().toString())*samplerate)).toString());
							}
						}else if(confidence&&dates==true){
							if(millisec == true){
								outlet(1,0+" "+Float.toString((int)(Float.valueOf(st.nextToken().toString())*1000.0f)).toString() +" "+Float.toString((int)(Float.valueOf(st.nextToken().toString())*1000.0f)).toString() + " " + confidencyst.nextToken());
							}else{
								outlet(1,0+" "+Float.toString((int)(Float.valueOf(st.nextToken().toString())*samplerate)).toString() +" "+Float.toString((int)(Float.valueOf(st.nextToken().toString())*samplerate)).toString() + " " + confidencyst.nextToken());

							}
						}else{
							// The start and end tokens are read and dropped so that the next token
							// is the next word.
							st.nextToken();
							st.nextToken();
						}

						for(int i=1;i<nb;i++){

							if(confidence&&dates==false){
								outlet(0,i+" "+st.nextToken().toString()+" "+confidencyst.nextToken());
							}else{
								outlet(0,i+" "+st.nextToken().toString());
							}
							if(dates&&confidence){
								if(millisec == true){
									outlet(1,i+" "+Float.toString((int)(Float.valueOf(st.nextToken().toString())*1000.0f)).toString()+" "+Float.toString((int)(Float.valueOf(st.nextToken().toString())*1000.0f)).toString() + " " + confidencyst.nextToken());        	      
								}else{
									outlet(1,i+" "+Float.toString((int)(Float.valueOf(st.nextToken().toString())*samplerate)).toString()+" "+Float.toString((int)(Float.valueOf(st.nextToken().toString())*samplerate)).toString() + " " + confidencyst.nextToken());

								}
							}else if(dates){
								if(millisec == true){
									outlet(1,i+" "+Float.toString((int)(Float.valueOf(st.nextToken().toString())*1000.0f)).toString()+" "+Float.toString((int)(Float.valueOf(st.nextToken().toString())*1000.0f)).toString());        	      
								}else{
									outlet(1,i+" "+Float.toString((int)(Float.valueOf(st.nextToken().toString())*samplerate)).toString()+" "+Float.toString((int)(Float.valueOf(st.nextToken().toString())*samplerate)).toString());

								}
							}else{
								st.nextToken();
								st.nextToken();        	    
							}

						}

					}else{ //phonemes outputs

						boolean first = true;
						int compteur = 0;
						int i =0;
						String token = "";	 
						String phonemes = "";	        

						// Fillers are always included here, so silences keep their place in the
						// token order; the filler flag only decides whether they are sent.
						String timedresult = timedBestResult(result,true);

						String pronunciations = result.getBestPronunciationResult();

						if(pronunciations.length()==0||timedresult.length()==0){
							outlet(0,"NaW");
							outlet(2,1); //outlet 1 to unlock buffer#1
							return;
						}else{

							if(confidence==true){
								String confi = "";
								WordResult[] wordResults = ((ConfidenceScorer) cm.lookup("confidenceScorer")).score(result).getBestHypothesis().getWords();			    
								for(int i0 = 0; i0 < wordResults.length; i0++)
								{
									WordResult word = wordResults[i0];
									char initial = (word.getWord().getSpelling().charAt(0));
									if(filler==false && initial != '<' && initial != '+'){
										confi = confi + " " + LogMath.getLogMath().logToLinear((float) word.getConfidence()); //pas de confidence avec les silences		    
									}else if(filler==true){
										confi = confi + " " + LogMath.getLogMath().logToLinear((float) word.getConfidence());
									}
								}
								confidencyst = new StringTokenizer(confi," ",false);
							}

							String deli3 = " "; 
							if(dates){
								// Adds the buffer length in 10 ms frames as a last field, for
								// example 88200 samples at 44100 gives 200; it takes the place of
								// a "_" end below.
								unitpath = getWordUnitPathOLIVE(result.getBestToken()) + " " + (numsamples*100/samplerate);//because I set up 10ms per token
								st2 = new StringTokenizer(unitpath, deli3, false);
							}

							String deli = "(), ";
							String deli2 = "[],";
							// Only "(), " delimit here, so fillers keep their leading '<' or '+',
							// and start and end numbers come out as separate tokens.
							st = new StringTokenizer(timedresult,deli,false);
							StringTokenizer st3 = new StringTokenizer(pronunciations, deli2, false);

							String[] wordphonemes = new String[st3.countTokens()+1];

							// Builds wordphonemes, where entry k holds the space-joined phoneme
							// string of the k-th word. A token starting below 'A' closes the current
							// group. The array has one slot more than there are tokens, so it cannot
							// overrun.
							while (st3.hasMoreTokens()) //create String[]
							{	 
								token = st3.nextToken().toString();
								char initial = token.charAt(0);     	        
								if(initial>='A'){
									// The first token at or above 'A' is not added to any group.
									if(first==true){
										first = false;
									}else{
										phonemes = phonemes+" "+token;
									}
								}else{
									wordphonemes[compteur] = phonemes;
									compteur = compteur + 1;    	  	  
									phonemes = "";
								}    	       
							}
							// Stores the group still open when the tokens run out.
							wordphonemes[compteur] = phonemes;

							// i numbers every word sent, fillers included; compteur counts only
							// phoneme words and indexes wordphonemes.
							i =0;
							compteur = 0;
							String phonemelist = "";
							String start = "";
							String end = "";

							// Once a filler has been seen this stays true, which matches
							// getWordUnitPathOLIVE writing no separate start frame after the first
							// filler.
							boolean silence = false;

							while (st.hasMoreTokens())
							{
								// Time tokens start with a digit and match neither branch below,
								// so only word spellings move the loop on.
								token = st.nextToken().toString();
								char initial = token.charAt(0);     	        

								if(initial=='<'||initial=='+'){ //If silence
									// A filler takes a start and an end frame even when fillers
									// are hidden, which keeps st2 in step with the path.
									if(dates){
										start = st2.nextToken().toString();
										end = st2.nextToken().toString();
									}
									if(filler==true){
										if(confidence&&dates){
											if(millisec == true){
												// Frames are 10 ms long: frame 56 gives 560 ms, or
												// 56 × 44100 / 100 = 24696 samples.
												outlet(1,i+" "+"<sil> SIL "+(Integer.parseInt(start)*10)+" "+(Integer.parseInt(end)*10) + " " + confidencyst.nextToken());        	      	
											}else{
												outlet(1,i+" "+"<sil> SIL "+(Long.parseLong(start)*samplerate/100)+" "+(Long.parseLong(end)*samplerate/100) + " " + confidencyst.nextToken());
											}
										}else if(dates){
											if(millisec == true){
												outlet(1,i+" "+"<sil> SIL "+(Integer.parseInt(start)*10)+" "+(Integer.parseInt(end)*10));
											}else{
												outlet(1,i+" "+"<sil> SIL "+(Long.parseLong(start)*samplerate/100)+" "+(Long.parseLong(end)*samplerate/100));
											}
										}else if(confidence){
											outlet(1,i+" "+"<sil> SIL" + " " + confidencyst.nextToken());
										}else{
											outlet(1,i+" "+"<sil> SIL");
										}
										outlet(0,i+" "+token);
									}
									// i advances even for hidden fillers, so with filler off
									// "<sil> hello" sends "hello" with index 1.
									i++;
									silence = true;
								}else if(initial>='a'){ //if phoneme
									// The word's phoneme group splits at spaces into single
									// phonemes.
									StringTokenizer st4 = new StringTokenizer(wordphonemes[compteur],deli3,false);
									int phonemecount = st4.countTokens();
									for(int j = 0;j<phonemecount;j++){
										if(dates){
											// The first phoneme reads its own start frame unless a
											// filler has been seen, in which case it starts where
											// the previous unit ended; every later phoneme starts
											// at the previous end.
											if(j == 0){
												if (silence==false){
													start = st2.nextToken().toString();
													end = st2.nextToken().toString();
												}else{
													start = end;
													end = st2.nextToken().toString();
												}
											}else{
												start = end;
												end = st2.nextToken().toString();
											}
											if(end.equals("<sil>")==false){
												// The path's final end is "_", which is replaced by
												// the buffer length appended to unitpath.
												if(end.equals("_")){
													end = unitpath.substring(unitpath.lastIndexOf(" ")+1);
												}
												if(millisec == true){
													phonemelist = phonemelist + " " + st4.nextToken()+ " " + (Integer.parseInt(start)*10) + " " + (Integer.parseInt(end)*10);
												}else{
													phonemelist = phonemelist + " " + st4.nextToken()+ " " + (Long.parseLong(start)*samplerate/100) + " " + (Long.parseLong(end)*samplerate/100);
												}
											}
										}else{
											// Without times, only the phoneme names are collected.
											phonemelist = phonemelist + " " +st4.nextToken();
										}
									}	
									if(confidence){
										// Sends the index, the word and its phonemes, each with
										// its start and end when times are on, for example "0
										// hello p1 0 120 p2 120 200", then the confidence if
										// requested.
										outlet(1,i+" "+token+" "+phonemelist + " " + confidencyst.nextToken());	  		        		
									}else{
										outlet(1,i+" "+token+" "+phonemelist);	        			
									}
									outlet(0,i+" "+token);
									phonemelist = "";
									i++;
									// Moves on to the next word's phoneme group.
									compteur++;
								}
							} 
						}
					}
					// Sent only after all outputs, so the buffer stays locked while results are
					// still being sent.
					outlet(2,1); //outlet 1 to unlock buffer#1
				}else{
					// Posted when enable or load has not yet succeeded since the last setup
					// change, or no file has been accepted.
					error("op.recognize-> file not loaded or not enabled or not ready yet");
				}
				}
			}
		}.start();
	}

	/**
	 * The best path as "hello(0.12,0.56) world(0.60,1.02)": each word with its start and end in
	 * seconds, fillers included when asked for. A path may begin before the first frame, at -1 ms,
	 * which is read as 0.
	 */
	private String timedBestResult(Result result, boolean withFillers) {
		String timed = "";
		for (WordResult word : result.getTimedBestResult(withFillers)) {
			// The first word gets no leading space; times arrive in milliseconds, so 120 and 560
			// become 0.12 and 0.56.
			timed = timed + (timed.length() == 0 ? "" : " ") + word.getWord().getSpelling() + "("
					+ Math.max(0, word.getTimeFrame().getStart()) / 1000.0 + "," + word.getTimeFrame().getEnd() / 1000.0 + ")";
		}
		return timed;
	}

	/**
	 * The best path's unit boundaries as frame numbers (10 ms), in the order that bang()'s phoneme
	 * loop reads them: a filler gives its start and end frames, each unit of another word its end
	 * frame, and the first unit of a word before the first filler its start frame first. The
	 * path's last end is "_" when it closes a word.
	 */
	String getWordUnitPathOLIVE(Token token) {
		// Walks back from the best token through its predecessors, inserting at the front so the
		// list runs first to last.
		List<Token> tokens = new ArrayList<Token>();
		for (Token t = token; t != null; t = t.getPredecessor()) {
			tokens.add(0, t);
		}
		// A grammar search puts a word's token before its units, an n-gram search after them, and
		// there no unit follows the last word token.
		boolean wordFirst = false;
		for (Token t : tokens) {
			// After the loop the flag is true only when an HMM-state token follows the last word
			// token, which is the grammar layout.
			wordFirst = !t.isWord() && (wordFirst || t.getSearchState() instanceof HMMSearchState);
		}
		List<Word> pathwords = new ArrayList<Word>();
		List<List<Long>> unitends = new ArrayList<List<Long>>();
		List<Long> ends = new ArrayList<Long>();
		for (Token t : tokens) {
			// In the n-gram layout, a word token with no units collected since the previous word
			// adds nothing.
			if (t.isWord() && (wordFirst || !ends.isEmpty())) {
				if (wordFirst) {
					// In the grammar layout the word's units come after it, so its list is created
					// first and filled by the tokens that follow.
					ends = new ArrayList<Long>();
				}
				pathwords.add(t.getWord());
				unitends.add(ends);
				if (!wordFirst) {
					// In the n-gram layout the units came before the word, so the filled list is
					// stored and a fresh one is started.
					ends = new ArrayList<Long>();
				}
			} else if (t.getSearchState() instanceof HMMSearchState && !t.isEmitting()) {
				// A unit ends where its HMM is left.
				ends.add(t.getCollectTime() / 10);
			}
		}
		String path = "";
		long end = 0;
		boolean fillerseen = false;
		// For units ending at 12, 20 and 31 for "hello" and at 40 and 55 for "world", with no
		// filler, this builds "0 12 20 31 31 40 _"; bang reads it as the pairs 0–12, 12–20, 20–31,
		// 31–40 and 40–end.
		for (int k = 0; k < pathwords.size(); k++) {
			ends = unitends.get(k);
			char first = pathwords.get(k).getSpelling().charAt(0);
			if (first == '<' || first == '+') {
				// A filler gives the previous end as its start plus its own last unit end.
				path = path + " " + end + " " + ends.get(ends.size() - 1);
				fillerseen = true;
			} else {
				for (int j = 0; j < ends.size(); j++) {
					if (j == 0 && !fillerseen) {
						path = path + " " + end;
					}
					boolean last = k == pathwords.size() - 1 && j == ends.size() - 1;
					// The last unit of the last word gets "_" instead of its frame, so bang
					// substitutes the buffer length.
					path = path + " " + (last ? "_" : ends.get(j));
				}
			}
			// The next word's start is this word's last unit end.
			end = ends.get(ends.size() - 1);
		}
		return path.trim();
	}
}
