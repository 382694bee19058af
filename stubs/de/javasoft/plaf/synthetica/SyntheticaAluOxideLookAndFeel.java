// Stand-in for Synthetica's de.javasoft.plaf.synthetica.SyntheticaAluOxideLookAndFeel (commercial theme, served by
// no registry), which QAMainApp loads by name: Metal under the AluOxide name.
package de.javasoft.plaf.synthetica;

public class SyntheticaAluOxideLookAndFeel extends SyntheticaLookAndFeel {
}
