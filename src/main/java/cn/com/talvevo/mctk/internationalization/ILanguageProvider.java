package cn.com.talvevo.mctk.internationalization;

/**
 * The texts of the SDK's message codes in one language.
 */
public interface ILanguageProvider {

	/** The text of a code; an unknown code throws IllegalArgumentException. */
	public String getMsg(String code);
}
