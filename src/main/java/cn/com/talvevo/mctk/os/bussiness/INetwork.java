package cn.com.talvevo.mctk.os.bussiness;

/**
 * Platform services of the transports (they need none beyond ICommon yet).
 */
public interface INetwork {
}
