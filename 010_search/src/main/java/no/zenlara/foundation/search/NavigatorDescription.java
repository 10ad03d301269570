/*
 * Holds the settings of one navigator: a name, field, scope, optional attribute, a title and two
 * flags. One constructor parses the text form with a character-by-character state machine, and the
 * other takes the values directly; both derive the title through createTitle when none is given.
 * Field and scope are required, except that text with no parenthesized block yields a description
 * carrying only its name. toString writes the same parameter syntax back, and equals and hashCode
 * cover all seven fields.
 */
package no.zenlara.foundation.search;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

/**
 * Describes a navigator, parsed from a string of the form
 * <code>name(field=...,scope=...,attribute=...,title=...,documentsonly=...,querytermsonly=...)</code>.
 * <p>
 *
 */
public class NavigatorDescription {
  private final String m_navigatorName;

  private final String m_field;

  private final String m_scope;

  private final String m_attribute;

  private final String m_title;

  private final boolean m_documentsOnly;

  private final boolean m_queryTermsOnly;

  public NavigatorDescription(final String navigator) {
    // Rejects null and empty text up front; a string of only spaces passes here and becomes an
    // empty name with no parameters.
    if (navigator == null || navigator.length() == 0) { throw new IllegalArgumentException(
        "navigator description cannot be null or blank."); }

    String name = null;
    String field = null;
    String scope = null;
    String attribute = null;
    String title = null;
    boolean documentsOnly = false;
    boolean queryTermsOnly = false;

    final StringCharacterIterator parser = new StringCharacterIterator(navigator);
    final int stateName = 0;
    final int stateParameter = 1;
    final int stateValue = 2;
    final int stateInQuotes = 3;
    final int stateFinish = 4;
    // States move from name to parameter name to value, with an optional quoted run inside a
    // value, and stop at finish once ')' closes the block.
    int state = stateName;

    final int paramField = 1;
    final int paramScope = 2;
    final int paramAttribute = 3;
    final int paramTitle = 4;
    final int paramDocsOnly = 5;
    final int paramQTOnly = 6;
    int parameter = 0;

    StringBuffer currentValue = new StringBuffer();

    for (char ch = parser.first(); ch != CharacterIterator.DONE && state != stateFinish; ch = parser.next()) {
      switch (state) {
      case stateName:
        // parsing navigator name
        if (ch == '(') {
          name = currentValue.toString().trim();
          currentValue = new StringBuffer();
          state = stateParameter;
        } else {
          currentValue.append(ch);
        }
        break;

      case stateParameter:
        // expecting parameter name
        if (ch == '=') {
          // Parameter names are trimmed and matched without regard to case, so " Field =" selects
          // field.
          final String parameterName = currentValue.toString().trim().toLowerCase();
          if (parameterName.equals("field")) {
            parameter = paramField;
          } else if (parameterName.equals("scope")) {
            parameter = paramScope;
          } else if (parameterName.equals("attribute")) {
            parameter = paramAttribute;
          } else if (parameterName.equals("title")) {
            parameter = paramTitle;
          } else if (parameterName.equals("documentsonly")) {
            parameter = paramDocsOnly;
          } else if (parameterName.equals("querytermsonly")) {
            parameter = paramQTOnly;
          } else {
            // Any other name stops parsing at once instead of being skipped.
            throw new IllegalArgumentException(new StringBuffer().append("Unknown parameter ").append(parameterName)
                .append(".").toString());
          }
          currentValue = new StringBuffer();
          state = stateValue;
        } else {
          currentValue.append(ch);
        }
        break;

      // A quote opens a quoted run only as the first character of a value; after a leading space
      // it is kept as a literal character.
      case stateValue:
        // expecting value
        if (currentValue.length() == 0 && ch == '"') {
          // opening quote
          state = stateInQuotes;
        } else if (ch == ',' || ch == ')') {
          // parameter value terminator
          String value = currentValue.toString().trim();
          // Values are trimmed and an empty one becomes null, so field= with nothing after it
          // later fails the required-field check.
          if (value.length() == 0) {
            value = null;
          }
          switch (parameter) {
          case paramField:
            // A parameter given twice keeps its last value.
            field = value;
            break;
          case paramScope:
            scope = value;
            break;
          case paramAttribute:
            attribute = value;
            break;
          case paramTitle:
            title = value;
            break;
          case paramDocsOnly:
            // The null test guards charAt, since empty values were turned to null; any value
            // starting with y or Y, such as yes or Y, sets the flag, anything else clears it.
            documentsOnly = value != null && (value.charAt(0) == 'y' || value.charAt(0) == 'Y');
            break;
          case paramQTOnly:
            queryTermsOnly = value != null && (value.charAt(0) == 'y' || value.charAt(0) == 'Y');
            break;
          default:
            throw new RuntimeException("Internal parsing error: unrecognized parameter.");
          }
          currentValue = new StringBuffer();
          parameter = 0;
          // A comma goes back to reading a parameter name; ')' ends the block.
          state = ch == ',' ? stateParameter : stateFinish;
        } else {
          // actual character
          currentValue.append(ch);
        }
        break;

      // Inside quotes, commas, parentheses and equal signs are kept; the closing quote returns to
      // value state, so characters after it join the same value, e.g. "a,b"c gives a,bc.
      case stateInQuotes:
        // expecting closing quotes
        if (ch == '"') {
          // closing quote
          state = stateValue;
        } else {
          // actual character (including parentheses, commas and equal signs)
          currentValue.append(ch);
        }
        break;

      case stateFinish:
        throw new IllegalArgumentException("Unexpected trailing characters in description string.");

      default:
        throw new RuntimeException("Internal parsing error: unrecognized state.");
      }
    }

    // Ending in name state means no '(' was seen: the whole text, trimmed, is the name and field
    // and scope stay null, e.g. Price gives name Price and a null title.
    if (state == stateName) {
      // no parameter block
      name = currentValue.toString().trim();
    } else if (state != stateFinish) {
      // Any other state short of finish means the block was not closed, e.g. nav(field=x ends in
      // value state.
      throw new IllegalArgumentException("Navigator description string terminated unexpectedly.");
    } else {
      // validate name and required parameters.
      if (name == null || name.length() == 0) { throw new IllegalArgumentException("Navigator name is required."); }
      // Only the name, field and scope are checked; attribute and title may be absent.
      if (field == null) { throw new IllegalArgumentException("Field is required."); }
      if (scope == null) { throw new IllegalArgumentException("Scope is required."); }
    }

    m_navigatorName = name;
    m_field = field;
    m_scope = scope;
    m_attribute = attribute;
    m_title = createTitle(title, scope, attribute);
    m_documentsOnly = documentsOnly;
    m_queryTermsOnly = queryTermsOnly;
  }

  public NavigatorDescription(final String navigatorName, final String field, final String scope,
      final String attribute, final String title, final boolean documentsOnly, final boolean queryTermsOnly) {
    // Unlike the parser, this constructor only rejects nulls, so empty strings are accepted for
    // name, field and scope.
    if (navigatorName == null) { throw new IllegalArgumentException("navigatorName cannot be null."); }
    if (field == null) { throw new IllegalArgumentException("field cannot be null."); }
    if (scope == null) { throw new IllegalArgumentException("scope cannot be null."); }

    m_navigatorName = navigatorName;
    m_field = field;
    m_scope = scope;
    m_attribute = attribute;
    m_title = createTitle(title, scope, attribute);
    m_documentsOnly = documentsOnly;
    m_queryTermsOnly = queryTermsOnly;
  }

  /**
   * An explicit title wins; otherwise the scope alone, or scope@attribute when an attribute
   * exists, e.g. scope s and attribute a give s@a.
   */
  private static String createTitle(final String title, final String scope, final String attribute) {
    return title != null ? title : (attribute == null ? scope : new StringBuffer().append(scope).append("@").append(
        attribute).toString());
  }

  public String getNavigatorName() {
    return m_navigatorName;
  }

  public String getField() {
    return m_field;
  }

  public String getScope() {
    return m_scope;
  }

  public String getAttribute() {
    return m_attribute;
  }

  public String getTitle() {
    return m_title;
  }

  public boolean useDocumentsOnly() {
    return m_documentsOnly;
  }

  public boolean useQueryTermsOnly() {
    return m_queryTermsOnly;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + (m_attribute == null ? 0 : m_attribute.hashCode());
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    result = prime * result + (m_documentsOnly ? 1231 : 1237);
    result = prime * result + (m_field == null ? 0 : m_field.hashCode());
    result = prime * result + (m_navigatorName == null ? 0 : m_navigatorName.hashCode());
    result = prime * result + (m_queryTermsOnly ? 1231 : 1237);
    result = prime * result + (m_scope == null ? 0 : m_scope.hashCode());
    result = prime * result + (m_title == null ? 0 : m_title.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class comparison means a subclass instance never equals a NavigatorDescription.
    if (getClass() != obj.getClass())
      return false;
    NavigatorDescription other = (NavigatorDescription)obj;
    if (m_attribute == null) {
      if (other.m_attribute != null)
        return false;
    }
    else if (!m_attribute.equals(other.m_attribute))
      return false;
    if (m_documentsOnly != other.m_documentsOnly)
      return false;
    if (m_field == null) {
      if (other.m_field != null)
        return false;
    }
    else if (!m_field.equals(other.m_field))
      return false;
    if (m_navigatorName == null) {
      if (other.m_navigatorName != null)
        return false;
    }
    else if (!m_navigatorName.equals(other.m_navigatorName))
      return false;
    if (m_queryTermsOnly != other.m_queryTermsOnly)
      return false;
    if (m_scope == null) {
      if (other.m_scope != null)
        return false;
    }
    else if (!m_scope.equals(other.m_scope))
      return false;
    if (m_title == null) {
      if (other.m_title != null)
        return false;
    }
    else if (!m_title.equals(other.m_title))
      return false;
    return true;
  }

  public String toString() {
    final StringBuffer value = new StringBuffer();
    value.append(this.m_navigatorName);
    // The parameter block is written only when a field exists, so a name-only description prints
    // just its name.
    if (this.m_field != null) {
      value.append('(');
      value.append(new StringBuffer().append("field=").append(this.m_field).append(",").toString());
      value.append(new StringBuffer().append("scope=").append(this.m_scope).append(",").toString());
      if (this.m_attribute != null) {
        value.append(new StringBuffer().append("attribute=").append(this.m_attribute).append(",").toString());
      }
      // The title is always written, including one derived by createTitle, so reparsing yields the
      // same title as an explicit value.
      value.append(new StringBuffer().append("title=").append(this.m_title).append(",").toString());
      // Flags appear only when true, since an absent flag parses as false.
      if (this.m_documentsOnly) {
        value.append("documentsonly=yes,");
      }
      if (this.m_queryTermsOnly) {
        value.append("querytermsonly=yes,");
      }
      // Every entry ends with a comma, so the last one is removed before ')' closes the block,
      // e.g. n(field=f,scope=s,title=s).
      value.deleteCharAt(value.length() - 1);
      value.append(')');
    }
    return value.toString();
  }
}
