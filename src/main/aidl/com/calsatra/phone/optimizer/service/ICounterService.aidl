package com.calsatra.phone.optimizer.service;

// The power-usage counter: energy measured per uid, handed over as a serialized UidInfo[].
interface ICounterService {
    // The mask of the measured parts that can't be split by uid.
    int getNoUidMask();

    // The serialized UidInfo[] of the window asked for, leaving out the parts in ignoreMask.
    byte[] getUidInfo(int windowType, int ignoreMask);
}
