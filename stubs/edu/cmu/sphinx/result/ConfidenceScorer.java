// Replacement for a Sphinx4 1.0beta6 type that the served Sphinx4 lacks: scores a result and
// gives the words of its best hypothesis, each with its confidence.
package edu.cmu.sphinx.result;

public interface ConfidenceScorer
{
	ConfidenceResult score(Result result);

	interface ConfidenceResult
	{
		Hypothesis getBestHypothesis();
	}

	interface Hypothesis
	{
		/** Each word's getConfidence() is the log of its posterior probability. */
		WordResult[] getWords();
	}
}
