// Stand-in for the context object a camera entry dispatcher receives.
package calls;

public class CallContext {
}
