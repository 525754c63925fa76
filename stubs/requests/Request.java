// Stand-in for a camera request that is only passed through.
package requests;

public class Request {
}
