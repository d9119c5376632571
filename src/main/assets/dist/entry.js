// The web share page: browses the phone's pictures, music, videos and folders, downloads and
// uploads files. Every call carries the sid the phone gave on /auth.html; a refused call (404)
// means the session is over, so the page asks to connect again.
var sid = sessionStorage.getItem('sid');
var content = document.getElementById('content');
var storageRoot = '';

function url(path, params) {
  params = params || {};
  params.sid = sid;
  return path + '?' + Object.keys(params).map(function (k) {
    return k + '=' + encodeURIComponent(params[k]);
  }).join('&');
}

function reconnect() {
  sessionStorage.removeItem('sid');
  location.href = '/auth.html';
}

function api(path, params, done) {
  var xhr = new XMLHttpRequest();
  xhr.open('GET', url(path, params));
  xhr.onload = function () {
    if (xhr.status != 200) {
      reconnect();
    } else if (done) {
      done(JSON.parse(xhr.responseText));
    }
  };
  xhr.onerror = function () {
    clearInterval(beat);
    document.body.textContent = 'Disconnected: the phone does not answer.';
  };
  xhr.send();
}

function size(bytes) {
  if (bytes < 1024) return bytes + ' B';
  if (bytes < 1048576) return (bytes / 1024).toFixed(1) + ' KB';
  if (bytes < 1073741824) return (bytes / 1048576).toFixed(2) + ' MB';
  return (bytes / 1073741824).toFixed(2) + ' GB';
}

function el(tag, className, text) {
  var node = document.createElement(tag);
  if (className) node.className = className;
  if (text !== undefined) node.textContent = text;
  return node;
}

function thumb(type, id) {
  return url('/ws_thumbnail', {type: type, id: id, width: 300, height: 300});
}

// One file: icon or thumbnail, name, size and a download link.
function fileRow(item, image) {
  var row = el('div', 'row');
  var img = el('img');
  img.src = image || '/images/file.png';
  row.appendChild(img);
  row.appendChild(el('span', 'name', item.name));
  row.appendChild(el('span', 'size', size(item.filesize)));
  var link = el('a', '', 'Download');
  link.href = url('/ws_download', {path: item.filepath});
  link.download = item.name;
  row.appendChild(link);
  return row;
}

function showAlbums() {
  api('/ws_media_albums', {}, function (data) {
    content.textContent = '';
    var grid = el('div', 'grid');
    (data.albums || []).forEach(function (album) {
      var tile = el('div', 'tile');
      var img = el('img');
      img.src = thumb('photo', album.thumb);
      tile.appendChild(img);
      tile.appendChild(el('div', '', album.name + ' (' + album.count + ')'));
      tile.onclick = function () { showAlbum(album); };
      grid.appendChild(tile);
    });
    if (!grid.children.length) content.appendChild(el('p', '', 'No pictures.'));
    content.appendChild(grid);
  });
}

function showAlbum(album) {
  api('/ws_media_list', {type: 'photo', album_id: album.id}, function (data) {
    content.textContent = '';
    var back = el('button', '', '< Albums');
    back.onclick = showAlbums;
    content.appendChild(back);
    content.appendChild(el('h3', '', album.name));
    var grid = el('div', 'grid');
    (data.list || []).forEach(function (pic) {
      var tile = el('div', 'tile');
      var img = el('img');
      img.src = thumb('photo', pic.id);
      tile.appendChild(img);
      var link = el('a', '', pic.name);
      link.href = url('/ws_download', {path: pic.filepath});
      link.download = pic.name;
      tile.appendChild(link);
      tile.appendChild(el('div', 'size', size(pic.filesize)));
      grid.appendChild(tile);
    });
    content.appendChild(grid);
  });
}

function showList(type) {
  api('/ws_media_list', {type: type}, function (data) {
    content.textContent = '';
    (data.list || []).forEach(function (item) {
      var row = fileRow(item, item.has_thumbnail ? thumb(type, item.id) : null);
      if (item.artist) row.insertBefore(el('span', 'size', item.artist), row.children[2]);
      content.appendChild(row);
    });
    if (!content.children.length) content.appendChild(el('p', '', type == 'music' ? 'No music.' : 'No videos.'));
  });
}

function showFolder(path) {
  api('/ws_folder', {path: path}, function (data) {
    content.textContent = '';
    if (data.status != 0 || !data.folder.containers) {
      content.appendChild(el('p', '', 'This folder cannot be read.'));
      return;
    }
    content.appendChild(el('h3', '', data.path));
    if (data.path != storageRoot) {
      var up = el('div', 'row');
      up.appendChild(el('span', 'name open', '..'));
      up.onclick = function () { showFolder(data.path.substring(0, data.path.lastIndexOf('/'))); };
      content.appendChild(up);
    }
    data.folder.containers.forEach(function (folder) {
      var row = el('div', 'row');
      var img = el('img');
      img.src = '/images/folder.png';
      row.appendChild(img);
      row.appendChild(el('span', 'name open', folder.name));
      row.onclick = function () { showFolder(folder.filepath); };
      content.appendChild(row);
    });
    data.folder.items.forEach(function (file) {
      content.appendChild(fileRow(file));
    });
  });
}

function showFolders() {
  api('/ws_device', {req: 'storage'}, function (data) {
    storageRoot = data.data && data.data.length ? data.data[0].path : '';
    showFolder(storageRoot);
  });
}

var tabs = {photo: showAlbums, music: function () { showList('music'); },
  video: function () { showList('video'); }, folder: showFolders};

function openTab(name) {
  document.querySelectorAll('nav button').forEach(function (button) {
    button.className = button.getAttribute('data-tab') == name ? 'active' : '';
  });
  tabs[name]();
}

function showCounts() {
  api('/ws_media_count', {}, function (data) {
    ['photo', 'music', 'video'].forEach(function (type) {
      document.getElementById('count-' + type).textContent = '(' + data.info[type] + ')';
    });
  });
}

// Each file goes up as its own form: size and name first, then the file itself.
function upload(file) {
  var line = el('div', 'row', 'Uploading ' + file.name + ' ...');
  document.getElementById('uploads').appendChild(line);
  var form = new FormData();
  form.append('size', file.size);
  form.append('name', file.name);
  form.append('file', file, file.name);
  var xhr = new XMLHttpRequest();
  xhr.open('POST', url('/ws_upload'));
  xhr.upload.onprogress = function (e) {
    if (e.lengthComputable) line.textContent = 'Uploading ' + file.name + ' ' + Math.floor(e.loaded * 100 / e.total) + '%';
  };
  xhr.onload = function () {
    if (xhr.status != 200) return reconnect();
    var answer = JSON.parse(xhr.responseText);
    line.textContent = answer.status == 0 ? file.name + ' saved on the phone: ' + answer.item.filepath
        : file.name + ' could not be saved.';
    showCounts();
  };
  xhr.onerror = function () { line.textContent = file.name + ' could not be sent.'; };
  xhr.send(form);
}

if (!sid) {
  reconnect();
} else {
  api('/ws_device', {req: 'info'}, function (data) {
    var info = data.info;
    var rom = info.rom.split(';');
    document.getElementById('device').textContent = info.name + ' - ' + info.model + ', '
        + size(+rom[0]) + ' used of ' + size(+rom[1]);
  });
  showCounts();
  document.querySelectorAll('nav button').forEach(function (button) {
    button.onclick = function () { openTab(button.getAttribute('data-tab')); };
  });
  document.getElementById('upload').onchange = function () {
    Array.prototype.forEach.call(this.files, upload);
    this.value = '';
  };
  document.getElementById('quit').onclick = function () {
    clearInterval(beat);
    api('/ws_quit', {}, function () {
      sessionStorage.removeItem('sid');
      document.body.textContent = 'Disconnected.';
    });
  };
  // The phone ends a session that stays silent for about 11 seconds.
  var beat = setInterval(function () { api('/ws_beat'); }, 3000);
  openTab('photo');
}
