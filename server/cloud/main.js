// Cloud functions of the Welsario app: writes to other users' _User rows and pushes, done with the master key.

// Configurations' column names
const USER_FOLLOWED_BY = 'followedBy';
const USER_MUTED_BY = 'mutedBy';
const USER_REPORTED_BY = 'reportedBy';
const USER_IN_COLLECTIONS = 'inCollections';

// SETS ONE ARRAY COLUMN OF A USER
async function setUserColumn(userId, column, value) {
  const user = await new Parse.Query(Parse.User).get(userId, { useMasterKey: true });
  user.set(column, value);
  await user.save(null, { useMasterKey: true });
}

// FOLLOW / UNFOLLOW
Parse.Cloud.define('followUnfollowUser', async request => {
  await setUserColumn(request.params.userId, USER_FOLLOWED_BY, request.params.followedBy);
  return 'followedBy updated';
});

// MUTE / UNMUTE
Parse.Cloud.define('muteUnmuteUser', async request => {
  await setUserColumn(request.params.userId, USER_MUTED_BY, request.params.mutedBy);
  return 'mutedBy updated';
});

// REPORT USER
Parse.Cloud.define('reportUser', async request => {
  await setUserColumn(request.params.userId, USER_REPORTED_BY, request.params.reportedBy);
  return 'reportedBy updated';
});

// ADD / REMOVE FROM COLLECTION
Parse.Cloud.define('addRemoveCollection', async request => {
  await setUserColumn(request.params.userId, USER_IN_COLLECTIONS, request.params.inCollections);
  return 'inCollections updated';
});

// PUSH TO ALL INSTALLATIONS OF A USER
Parse.Cloud.define('pushAndroid', async request => {
  const query = new Parse.Query(Parse.Installation);
  query.equalTo('userID', request.params.userObjectID);
  await Parse.Push.send({
    where: query,
    data: {
      alert: request.params.data,
      data: request.params.data,
      buzzID: request.params.buzzID,
      pushType: request.params.pushType,
    },
  }, { useMasterKey: true });
  return 'push sent';
});

// STORE THE DEVICE TOKEN OF AN INSTALLATION (its objectId, or its installationId)
Parse.Cloud.define('setDeviceToken', async request => {
  const id = request.params.installationId;
  const query = Parse.Query.or(
    new Parse.Query(Parse.Installation).equalTo('objectId', id),
    new Parse.Query(Parse.Installation).equalTo('installationId', id)
  );
  const inst = await query.first({ useMasterKey: true });
  if (!inst) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Installation not found: ' + id);
  }
  inst.set('deviceToken', request.params.deviceToken);
  await inst.save(null, { useMasterKey: true });
  return true;
});
