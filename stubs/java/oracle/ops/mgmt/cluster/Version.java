// Stand-in for the outside version of the running software.
package oracle.ops.mgmt.cluster;

public class Version
{
}
