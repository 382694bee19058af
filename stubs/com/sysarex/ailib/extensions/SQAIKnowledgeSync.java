// Stand-in for the host's AI library (com.sysarex.ailib): the agent's knowledge base, a git checkout in
// internal/web/SQAI/knowledge; it must be on the branch "knowledgeBranch" of sqai.config (default main).
package com.sysarex.ailib.extensions;

import com.sysarex.ailib.model.SQAIConfig;

import java.io.File;

public class SQAIKnowledgeSync {

	/** What is wrong with the knowledge base's branch, null when nothing is. */
	public static String branchProblem() {
		File head = new File(SQAIConfig.dir(), "knowledge/.git/HEAD");
		if (!head.isFile()) return null;
		String want = SQAIConfig.readConfigFile().optString("knowledgeBranch", "main");
		try {
			String ref = SQAIConfig.readText(head).trim();
			String branch = ref.startsWith("ref: refs/heads/") ? ref.substring(16) : "(detached " + ref + ")";
			return branch.equals(want) ? null : "The knowledge base is on branch " + branch + ", not " + want + ". Switch it back to " + want + " first.";
		} catch (Exception e) {
			return "The knowledge base cannot be read: " + e.getMessage();
		}
	}
}
