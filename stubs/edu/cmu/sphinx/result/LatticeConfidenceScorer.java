// The confidenceScorer component of the bundled configurations, replacing a Sphinx4 1.0beta6 one:
// it hands the work to the served Sphinx4, whose word lattice gives each word its posterior.
package edu.cmu.sphinx.result;

import edu.cmu.sphinx.decoder.search.Token;
import edu.cmu.sphinx.util.props.Configurable;
import edu.cmu.sphinx.util.props.PropertySheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LatticeConfidenceScorer implements ConfidenceScorer, Configurable
{
	public void newProperties(PropertySheet ps) {
	}

	public ConfidenceResult score(Result result) {
		Lattice lattice = new Lattice(endingOnWord(result));
		new LatticeOptimizer(lattice).optimize();
		lattice.computeNodePosteriors(1.0f);
		// The words of the timed best path: the best lattice path without its sentence start.
		List<WordResult> path = new ArrayList<WordResult>();
		for (Node node : lattice.getViterbiPath()) {
			if (!node.getWord().isSentenceStartWord()) {
				path.add(new WordResult(node));
			}
		}
		WordResult[] words = path.toArray(new WordResult[0]);
		return () -> () -> words;
	}

	/**
	 * The served Lattice needs a best final token that is a word token. A grammar search ends on
	 * another state, so its result is rebuilt on the last word token of the best path.
	 */
	private static Result endingOnWord(Result result) {
		Token token = result.getBestFinalToken();
		while (token != null && !token.isWord()) {
			token = token.getPredecessor();
		}
		if (token == null || token == result.getBestFinalToken()) {
			return result;
		}
		return new Result(result.getAlternateHypothesisManager(), result.getActiveTokens(),
				Collections.singletonList(token), result.getCollectTime(), true,
				result.getWordTokenFirst(), true);
	}
}
