package cn.com.talvevo.mctk.crypto.handler;

import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.init.PNXClientContext;

/**
 * The crypto handler of a hardware card key store.
 */
public class HardHandler extends SoftHandler {

	public HardHandler(PNXClientContext pnxClientContext) {
		super(pnxClientContext);
	}

	@Override
	public Enum<HandlerTypeEnum> getHandlerType() {
		return HandlerTypeEnum.HADR;
	}
}
