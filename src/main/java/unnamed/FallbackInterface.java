package unnamed;

/**
 * Marker type of the fallback handler that NeutronMP.getFallbackHandler may hand out.
 */
public interface FallbackInterface
{
}
