// Stand-in for the outside cluster constants; the project's code uses none of them.
package oracle.ops.mgmt.cluster;

public interface Constants
{
}
