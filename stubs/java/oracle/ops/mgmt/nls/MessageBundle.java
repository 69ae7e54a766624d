// Stand-in for the outside message bundle: the resource <package>.<name>, formatted with
// MessageFormat; the flag puts "<NAME>-<id>: " in front of the text.
package oracle.ops.mgmt.nls;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class MessageBundle
{
  private String         m_name;
  private ResourceBundle m_bundle;

  private MessageBundle(String name)
  {
    m_name = name;
  }

  public static MessageBundle getMessageBundle(String name)
  {
    return new MessageBundle(name);
  }

  public void setPackage(String pkg)
  {
    m_bundle = ResourceBundle.getBundle(pkg + "." + m_name);
  }

  public String getMessage(String id, boolean withId)
  {
    return getMessage(id, withId, new String[0]);
  }

  public String getMessage(String id, boolean withId, String[] args)
  {
    String text = MessageFormat.format(m_bundle.getString(id), (Object[]) args);
    return withId ? m_name.toUpperCase() + "-" + id + ": " + text : text;
  }
}
